/*
 * Drives the attachment migration screens through a shell session, with one migration type per
 * test so that cached flags cannot cross tests. The setup registers persons and a head picture
 * migration tool, then opens the migration list for that type. openProgress writes the state a
 * running migration keeps in the cache, including the background job description, and then opens
 * the progress page on that key. zip builds test archives. The tests click progress repeatedly to
 * move a running migration on and read the counts and messages it prints.
 */
package kd.hrmp.hric.formplugin.web.annex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The attachment migration screens run through the shell: the migration list (AnnexListPlugin) starting
 * a person sync or a zip import (AnnexUploadEditPlugin), the progress page (AnnexProgreessEditPlugin),
 * its failure list (AnnexErrorDataListPlugin), the background task reopening it (AnnexInTaskClick) and
 * the naming rules (AnnexTipEditPlugin).
 */
class AnnexScreensTest {

    /**
     * The handler class goes both into the tool record and into the progress and job parameters.
     */
    private static final String HANDLER = "kd.hrmp.hric.bussiness.annex.AnnexOpHandleForPersonHeadPic";

    private ShellSession session;

    /** A migration type of its own per test: its stop flag lives in the app cache. */
    private String type;

    @BeforeEach
    void personsAndTheHeadPictureList() {
        // nanoTime keeps the type unique per test, so a stop flag cached by one test is not seen
        // by another.
        type = "heads" + System.nanoTime();
        session = new ShellSession();
        // The tool points its person and business APIs at the person service. The list needs
        // annexinittype to know which tool to run.
        session.run("data bos_user number=admin name=Admin isadmin=true", "login admin",
            "data hrpi_person number=1001 name=张小明", "data hrpi_person number=1002 name=李四",
            "data hrpi_person number=1003 name=王五",
            "data hric_migrationtools number=" + type + " name=人员头像 entityobject=hric_perheadpicinit implementname="
                + HANDLER + " uniquefield=A transfertype=A personapi=hr_hrpi_PersonService_listPersons"
                + " bizapi=hr_hrpi_PersonService_updateHeadPicture",
            "open hric_perheadpicinitlist annexinittype=" + type);
    }

    /** Keeps the progress page's parameters (with its job) under a cache key and opens the page from the list. */
    private String openProgress(String initway, String batchKey, long batch, String extra) {
        // The same key is the cache entry and the job's cacheUniqueId, so the page and the task
        // read one entry.
        String key = type + initway;
        // batchKey names the batch field, and count fixes the total at 3.
        String params = "initway:'" + initway + "',progresstip:'处理中',curoperatepage:'hric_perheadpicinit',implementname:'"
            + HANDLER + "',annexinittype:'" + type + "'," + batchKey + ":" + batch + ",count:3";
        // extra is appended only to the outer object, not to the job params. The inner
        // hric_perheadpicinit object carries the click class and job that reopen the page from the
        // background.
        return session.run("call HricCacheUtils put " + key + " \"{" + params + extra + ",hric_perheadpicinit:{"
                + "clickClassName:'kd.hrmp.hric.bussiness.task.annex.AnnexInTaskClick',jobInfo:{taskClassname:"
                + "'kd.hrmp.hric.bussiness.task.annex.AnnexInTask',params:{cacheUniqueId:'" + key + "'," + params + "}}}}\"",
            "open hric_annexprogress cacheUniqueId=" + key + " parentPageId=hric_perheadpicinitlist");
    }

    private static Path zip(String... names) throws IOException {
        Path file = Files.createTempFile("heads", ".zip");
        try (OutputStream out = Files.newOutputStream(file);
             ZipOutputStream zip = new ZipOutputStream(out, Charset.forName("GBK"))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    void j63ClosingDuringThePersonSyncIsRefusedThenTheSyncCountsAndReportsDuplicates() {
        // Adding 1003 again gives a duplicate person, which the sync later reports.
        session.run("data hrpi_person number=1003 name=王五", "click sync_in");
        // Closing while the sync runs is refused with a tip.
        assertTrue(session.run("close").contains("[tip] 请等待当前人员信息同步完成后再执行“关闭”。"));

        // Two progress clicks carry the sync to its end. All 3 count as synced, with 0 failures,
        // and the duplicate error is shown.
        String out = session.run("click progress", "click progress", "show");
        assertTrue(out.contains("[error] 系统校验到存在重复的迁移数据，请点击【终止】。检查数据后，重新操作导入。")
            && out.contains("[successlabel] \"本次成功同步数据\"") && out.contains("[successnum] \"3\"")
            && out.contains("[failnum] \"0\"") && out.contains("faillistlabel: hidden"), out);
        assertTrue(session.run("close").contains("[closed] hric_annexprogress"));
    }

    @Test
    void j62TheListNeedsItsMenuParameterAndRunsOneMigrationAtATime() {
        // The list opened without annexinittype gives the menu error. Because the admin's sync is
        // still running, the second user is refused.
        String out = session.run("open hric_perheadpicinitlist", "click sync_in", "close", "click sync_in",
            "data bos_user number=li name=\"Li Si\"", "login li", "focus hric_perheadpicinitlist", "click sync_in");
        assertTrue(out.contains("[error] 该菜单关联页面未配置指定参数，请在配置应用菜单时指定入口参数：annexinittype。")
            && out.contains("[error] 用户[Admin]正在执行迁移操作，请等待操作完成。"), out);
        // Finishes the admin's sync.
        session.run("login admin", "focus hric_annexprogress", "click progress");
    }

    @Test
    void j62AStartThatFailsLeavesNoLockBehind() {
        // personapi names a service that does not exist, so the start fails. Another user can
        // still open the progress page, which shows that no lock was left.
        String out = session.run("data hric_migrationtools number=" + type + "x name=无服务 entityobject=hric_perheadpicinit"
                + " implementname=" + HANDLER + " personapi=hr_hrpi_NoService_listPersons",
            "open hric_perheadpicinitlist annexinittype=" + type + "x", "click sync_in", "close",
            "data bos_user number=li name=\"Li Si\"", "login li", "focus hric_perheadpicinitlist", "click sync_in");
        assertTrue(out.contains("No service \"NoService\"") && out.contains("[opened] hric_annexprogress"), out);
        session.run("click progress");
    }

    @Test
    void j63StopEndsTheJobAndClosesThePage() {
        openProgress("part", "migratebatchnumber", 1700000000009L, "");
        String out = session.run("click stop", "click progress", "click progress");
        assertTrue(out.contains("[closed] hric_annexprogress"), out);
        // Removes the cache entry kept under the bare type.
        session.run("call HricCacheUtils remove " + type);
    }

    @Test
    void j62AZipImportReportsItsResultAndReopensFromTheBackground() throws IOException {
        // The first OK without a file gives the upload tip. Of the four entries, the first two
        // match persons. The third carries a name other than the stored one, and the fourth a
        // number with no person, which gives 2 successes and 2 failures.
        String out = session.run("click sync_in", "click progress", "click progress", "close",
            "focus hric_perheadpicinitlist", "click zip_in", "focus hric_annexupload", "click btnok", "set attachmentpanel "
                + zip("1001+张小明.jpg", "1002+李四.jpg", "1003+赵六.jpg", "9999+无名.jpg"), "click btnok",
            "click progress", "click progress", "show");
        assertTrue(out.contains("[tip] 请上传压缩包后操作") && out.contains("[opened] hric_annexprogress \"引入\""), out);
        assertTrue(out.contains("[successnum] \"2\"") && out.contains("[failnum] \"2\"")
            && out.contains("faillistlabel: visible") && out.contains("stop: hidden"), out);

        out = session.run("close");
        // Closing a running import moves it to the background, and its task id is captured from
        // the output.
        Matcher task = Pattern.compile("\\[background\\] task (\\S+)").matcher(out);
        assertTrue(task.find() && out.contains("[closed] hric_annexprogress"), out);
        // Clicking the background task reopens the progress page as a modal, still running.
        out = session.run("call kd.bos.schedule.form.TaskClientProxy click " + task.group(1), "show");
        assertTrue(out.contains("[opened] hric_annexprogress \"引入\" (Modal)") && out.contains("[progress] 99% (running)"), out);
        out = session.run("click progress", "show");
        assertTrue(out.contains("[successnum] \"2\"") && out.contains("[failnum] \"2\""), out);
    }

    @Test
    void j65TheFailureListShowsItsBatchAndTheRulesFollowTheList() {
        // Failure rows of two batches. The progress page gets batch 7, so only that batch's row
        // should list.
        session.run("data hric_annexerrordata zipname=a.zip filename=1001.jpg errorcause=旧批次 batchnumber=1",
            "data hric_annexerrordata zipname=b.zip filename=9999+无名.jpg errorcause=无法与系统数据匹配，请检查 batchnumber=7");
        openProgress("part", "migratebatchnumber", 7L, ",operatebtn:'zip_in'");
        String out = session.run("click faillistlabel", "show");
        assertTrue(out.contains("filename=9999+无名.jpg") && !out.contains("旧批次") && out.contains("(1 rows)"), out);

        // the upload dialog shows the rules of the list it was opened from
        out = session.run("open hric_annexupload parentPageId=hric_perheadpicinitlist", "show");
        assertTrue(out.contains("2.人员头像图片命名规范：“工号+姓名”，如“1001+张小明”；"), out);
        out = session.run("open hric_contractinitlist", "open hric_annexupload parentPageId=hric_contractinitlist", "show");
        assertTrue(out.contains("2.合同附件命名规范：“工号+姓名+合同编号”，如“1001+张小明+LDHT-20210123-00001”；"), out);
    }
}
