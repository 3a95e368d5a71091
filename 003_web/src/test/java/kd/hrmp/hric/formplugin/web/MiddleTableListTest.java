/*
 * Drives a task's middle-table list through a ShellSession script: setUp generates the
 * hric_0personmid table from template TP1 and seeds task 101 with three rows, one of them lacking
 * its must-input number. Helpers chain the steps validate, sync, wait for the background bar and
 * list rows, so each test starts from a known row status. Some tests write rows straight into the
 * data store or call the import plugin directly, with cached values keyed by the file URL.
 * Exec-task records and middle-table rows persist between sessions, so setUp deletes them first.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Database;
import kd.bos.standin.ExcelSheets;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The middle-table list of a task (hric_innerlist over a generated middle table, InitMiddleTemplateListPlugin and
 * InitMiddleTemplateExportListPlugin), its import (HRICInitImportPlugin) and batch modify
 * (InitMidBatchModifyEditPlugin): every operation runs through the middle-table engine on the task's rows.
 */
class MiddleTableListTest {

    /**
     * A middle table used only by this class. setUp deletes its rows because they outlive each
     * session.
     */
    private static final String MID = "hric_0personmid";
    /**
     * Item 201 binds TP1 and the middle table to hrpi_person. j58 appends integration entries to
     * it and writes it again to change the source system.
     */
    private static final String ITEM = "data hric_implitem id=201 number=I1 name=人员数据 initfordatasource=A initimporttemplat=TP1"
        + " entityobjscope=hrpi_person middletableconf=" + MID;

    /**
     * The parent is the plan tree list that setUp opens last.
     */
    private static final String OPEN = "open hric_inittaskform id=101 parentPageId=hric_plantreelist";

    /** Two ticks of the progress bar (the work runs in the background), the result page closed, back on the list. */
    private static final String[] WAIT = {"focus hric_moretagfortask", "click progressbarap", "focus hric_moretagfortask",
        "click progressbarap", "focus hric_middletips", "close", "focus hric_innerlist"};

    private ShellSession session;

    @BeforeEach
    void aTaskOverAGeneratedMiddleTable() {
        // A running exec-task record, such as the one j51 seeds, makes a reopened task resume its
        // bar and refuse new runs, so records are cleared before each test.
        Database.execute("DELETE FROM t_hric_exectask", null);
        session = new ShellSession();
        // Template id 9001 is fixed so that j60 can rewrite the template with a description. Its
        // fields are number (must input, caption 编码*) and name, and generation runs before any row
        // is written.
        session.run("data bos_user number=zhang name=张三", "data bos_user number=li name=李四",
            "data perm_userperm user=zhang entity=hric_inittask permitem=4715a0df000000ac",
            "data perm_userperm user=zhang entity=hric_inittask permitem=47150e89000000ac",
            "data perm_userperm user=li entity=hric_inittask permitem=4715a0df000000ac",
            "data perm_userperm user=li entity=hric_inittask permitem=47150e89000000ac", "login zhang",
            "data bos_entityobject number=hrpi_person name=人员",
            "data hric_initinducttp id=9001 number=TP1 name=人员模板 intermediatetable=" + MID + " entityobjscope=hrpi_person"
                + " uniquestring=,number, importtemplateid=1 treeentryentity[0].id=1001 treeentryentity[0].pid=0"
                + " treeentryentity[0].entitynumber=hrpi_person treeentryentity[0].numberalias=hrpi_person"
                + " treeentryentity[1].id=1002 treeentryentity[1].pid=1001 treeentryentity[1].entitynumber=billhead"
                + " treeentryentity[1].numberalias=billhead treeentryentity[1].istablehead=true"
                + field(2, "number", "编码*") + " treeentryentity[2].ismustinput=true" + field(3, "name", "姓名"),
            "task MidTableAutoGenerateTask");
        // Runs after generation, so the table exists when it is cleared.
        Database.execute("DELETE FROM t_" + MID, null);
        // The three rows are E001, a row with no number (name just "N") and E003, all in status A
        // and batch B1. The blank row is the one that fails initial validation.
        session.run("data bos_entityobject number=" + MID + " name=人员缓存表",
            "data hric_micconfig entityobjscope=hrpi_person configtype=A",
            "data hric_initplan id=501 number=P1 name=核心人力 structnumber=001 configmode=B planstatus=B layer=1",
            ITEM,
            task(101, "B", "zhang"), row("E001", "A"), row("", "A"), row("E003", "A"), "open hric_plantreelist");
    }

    private static String field(int row, String key, String name) {
        // Field ids continue from the billhead row's 1002. For example, field(2, "number", "编码*")
        // gives id 1003 with pid 1002.
        String entry = " treeentryentity[" + row + "].";
        return entry + "id=" + (1001 + row) + entry + "pid=1002" + entry + "entitynumber=" + key + entry + "numberalias=" + key
            + entry + "entityname=" + name + entry + "isimport=true" + entry + "isfield=true";
    }

    private static String task(long id, String status, String leader) {
        // Writing the same id again replaces the task. j51 relies on this to change the status or
        // leader while the page stays open.
        return "data hric_inittask id=" + id + " number=T" + id + " name=人员任务 belongplan=P1 tasktype=B taskstatus=" + status
            + " taskleader=" + leader + " implitemrel=I1";
    }

    private static String row(String number, String status) {
        // An empty number leaves out the number pair entirely. Every row belongs to task 101,
        // whatever task the test is about.
        return "data " + MID + (number.isEmpty() ? "" : " number=" + number) + " name=N" + number
            + " hrictaskid=101 initstatus=" + status + " initbatchnumber=B1";
    }

    /** Opens task 101 and runs the lines on its middle-table list, then its steps; returns what they printed. */
    private String onTheList(String... lines) {
        List<String> all = new ArrayList<>();
        // Every call reopens task 101 and focuses its list before running the given lines.
        Collections.addAll(all, OPEN, "focus hric_innerlist");
        Collections.addAll(all, lines);
        return session.run(all.toArray(new String[0]));
    }

    private String validated() {
        // Leaves E001 and E003 at B (initial check passed) and the blank row at C with a
        // must-input error.
        return onTheList(concat(new String[] {"click initvalidate"}, WAIT));
    }

    private String synced() {
        validated();
        return sync();
    }

    private String sync() {
        // "confirm yes" answers the confirmation that the sync asks for before it runs.
        return session.run(concat(new String[] {"click syncbiz", "confirm yes"}, WAIT));
    }

    private static String[] concat(String[] first, String... rest) {
        List<String> all = new ArrayList<>();
        Collections.addAll(all, first);
        Collections.addAll(all, rest);
        return all.toArray(new String[0]);
    }

    private String rows() {
        return session.run("list " + MID + " number,initstatus,initerrormsg");
    }

    @Test
    void j51AWaitingTaskOffersOnlyTheDownloadAndDiscardedRowsAreNotListed() {
        // Row E009 is discarded (J), but row() gives it to task 101, so task 102's list is empty.
        session.run(task(102, "A", "zhang"), row("E009", "J"));
        // A waiting task hides every processing button except the template download, and clicking
        // a hidden button is an error.
        String out = session.run(OPEN.replace("101", "102"), "focus hric_innerlist", "show", "click initvalidate");
        assertTrue(out.contains("initvalidate: hidden") && out.contains("rollback: hidden") && out.contains("batch_modify: hidden")
            && !out.contains("downloadtemp: hidden") && out.contains("[error] initvalidate is hidden") && out.contains("(0 rows)"), out);
        // Task 101 lists its three seeded rows. The discarded row is left out.
        out = session.run("close", OPEN, "focus hric_innerlist", "show");
        assertTrue(out.contains("(3 rows)") && !out.contains("initstatus=J"), out);
    }

    @Test
    void j51ProcessingIsGatedByRightStatusLeaderAndRunningBar() {
        String[] closeAll = {"close", "focus hric_moretagfortask", "close", "focus hric_inittaskform", "close"};
        // Wang leads task 103 but holds only the second of the two permission items, which gives
        // the no-menu-permission tip.
        session.run("data bos_user number=wang name=王五", task(103, "B", "wang"),
            "data perm_userperm user=wang entity=hric_inittask permitem=47150e89000000ac", "login wang",
            OPEN.replace("101", "103"), "focus hric_innerlist");
        assertTrue(session.run("click initvalidate").contains("[tip] 无当前菜单权限。"));
        session.run(closeAll);
        // Li holds both items but is not the leader, so the button is disabled instead.
        String out = session.run("login li", OPEN, "focus hric_innerlist", "click initvalidate");
        assertTrue(out.contains("[error] initvalidate is disabled"), out);
        session.run(closeAll);
        // The task is rewritten under the open list: as completed it is refused, with leader li
        // the not-leader tip shows, and back with zhang the run starts. bizvalidation is then
        // disabled while that bar is running.
        out = session.run("login zhang", OPEN, "focus hric_innerlist", task(101, "C", "zhang"), "click initvalidate",
            task(101, "B", "li"), "click initvalidate", task(101, "B", "zhang"), "click initvalidate", "click bizvalidation");
        assertTrue(out.contains("[error] 当前任务不能进行此操作") && out.contains("[tip] 非当前任务负责人, 不能进行此操作")
            && out.contains("[error] bizvalidation is disabled"), out);
        // the task page opened again while a run of the task is going on resumes the bar: its list refuses a second run
        session.run(closeAll);
        // A running (D) record for batch 101, with a start time far ahead, makes the reopened page
        // resume the bar.
        session.run("data hric_exectask batchnumber=101 pid=0 taskstatus=D operatetype=B count=1 taskstarttime=\"2099-01-01 00:00:00\"");
        out = session.run(OPEN, "focus hric_innerlist", "click bizvalidation");
        assertTrue(out.contains("[error] 当前任务已有进度条正在执行"), out);
    }

    @Test
    void j52TheTemplateDownloadsAndAFileImportsIntoTheMiddleTable() throws Exception {
        String file = java.nio.file.Files.createTempFile("persons", ".xlsx").toString();
        java.nio.file.Files.write(java.nio.file.Paths.get(file), workbook("E201|赵六", "E202|孙七"));
        // Import template id 1 is the importtemplateid that TP1 names, bound here to the middle
        // table.
        session.run("data bos_importtemplate id=1 number=IT1 name=人员引入 bizobject=" + MID
            + " treeentryentity[0].entitynumber=number treeentryentity[0].isimport=true treeentryentity[0].isfield=true");
        String out = onTheList("click downloadtemp", "click initimportdatasingle", "import " + file, "close");
        assertTrue(out.contains("[success] 下载成功") && out.contains("[opened] hric_initimportstart")
            && out.contains("[success] 2 rows read, 2 imported") && out.contains("[closed] hric_initimportstart"), out);
        // the import-start page caches a new batch and the task for the file: both rows carry them
        out = session.run("list " + MID + " number,initbatchnumber,hrictaskid");
        // The import-start page makes a new 20-digit batch number, and both imported rows carry it
        // together with task 101.
        Matcher batch = Pattern.compile("number=E201 initbatchnumber=(\\d{20}) hrictaskid=101").matcher(out);
        assertTrue(batch.find() && out.contains("number=E202 initbatchnumber=" + batch.group(1) + " hrictaskid=101"), out);
    }

    @Test
    void j52TheImportStampsRowsWithTheBatchAndTaskCachedForTheFile() throws Exception {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("persons.xlsx",
            new ByteArrayInputStream(workbook("E301|周八", "E302|吴九")), 3600);
        // The import plugin finds the batch, task and table number under the MD5 hex of the file
        // URL, plus the value's name.
        String key = DigestUtils.md5Hex(url);
        HricCacheUtils.put(key + "initbatchnumber", "IMP001");
        HricCacheUtils.put(key + "hrictaskid", 101L);
        HricCacheUtils.put(key + "midTableNumber", MID);
        Set<String> urls = new LinkedHashSet<>(Collections.singletonList(url));
        new HRICInitImportPlugin().setContext(RequestContext.get(), new ImportContext(MID, urls), new ArrayList<>()).importFiles();
        List<DynamicObject> imported = DataStore.find(MID, new QFilter("initbatchnumber", "=", "IMP001"));
        // Both rows get the cached task 101 and the starting status A, sorted so the order of the
        // import does not matter.
        assertEquals("E301 101 A,E302 101 A", imported.stream().map(it -> it.getString("number") + " " + it.getLong("hrictaskid")
            + " " + it.getString("initstatus")).sorted().collect(Collectors.joining(",")));
        assertEquals(null, HricCacheUtils.get(key + "hrictaskid", Long.class), "the cached values are used once");
    }

    private static byte[] workbook(String... lines) {
        ExcelSheets.Table table = new ExcelSheets.Table(MID);
        Collections.addAll(table.getKeys(), "number", "name");
        Collections.addAll(table.getCaptions(), "编码", "姓名");
        for (String line : lines) {
            // Each line's index is the count of lines so far plus 3: the first line gets 3, the
            // second 4.
            ExcelSheets.Line values = new ExcelSheets.Line(table.getLines().size() + 3);
            values.getValues().put("number", line.split("\\|")[0]);
            values.getValues().put("name", line.split("\\|")[1]);
            table.getLines().add(values);
        }
        return ExcelSheets.write(Collections.singletonList(table));
    }

    @Test
    void j53TheInitialValidationMarksABlankMustInput() {
        validated();
        String out = rows();
        // Only the row without a number fails, with the must-input message for the caption 编码*.
        assertTrue(out.contains("number=E001 initstatus=B") && out.contains("number=E003 initstatus=B")
            && out.contains("initstatus=C initerrormsg=必录字段编码*的值不能为空;"), out);
    }

    @Test
    void j54AConfiguredPromptIsConfirmedBeforeTheBusinessValidation() {
        validated();
        // A prompt for hrpi_person with optype B is asked before the business validation, and
        // answering no leaves the rows at B.
        String out = session.run("data hric_promptbox number=PB1 name=校验 entityobjscope=hrpi_person optype=B tiptext=确定业务校验吗？",
            "click bizvalidation", "confirm no", "list " + MID + " number,initstatus");
        assertTrue(out.contains("[confirm] 确定业务校验吗？") && out.contains("number=E001 initstatus=B"), out);
        // Confirming runs the validation, moving both checked rows from B to D.
        session.run(concat(new String[] {"click bizvalidation", "confirm yes"}, WAIT));
        assertTrue(rows().contains("number=E001 initstatus=D") && rows().contains("number=E003 initstatus=D"), rows());
    }

    @Test
    void j55TheSyncIsConfirmedAndWritesTheValidatedRows() {
        validated();
        String out = session.run("click syncbiz");
        assertTrue(out.contains("[confirm] 同步操作将会把初始化校验成功和业务校验成功的数据写入到业务表中，请确定是否同步？"), out);
        session.run(concat(new String[] {"confirm yes"}, WAIT));
        // Only rows that passed validation are synced to F, while the blank row stays C. Both
        // numbered rows appear in hrpi_person.
        assertTrue(rows().contains("number=E001 initstatus=F") && rows().contains("initstatus=C"), rows());
        out = session.run("list hrpi_person number");
        assertTrue(out.contains("number=E001") && out.contains("number=E003") && out.contains("(2 hrpi_person)"), out);
    }

    @Test
    void j56RollbackOfAllOrOfTheChosenSyncedRows() {
        // With nothing synced, rollback is refused before any confirmation.
        String out = onTheList("click rollback");
        assertTrue(out.contains("[error] 没有同步成功和更新为已验证成功的数据"), out);
        session.run(concat(new String[] {"click initvalidate"}, WAIT));
        sync();
        // By default a partial selection is not rolled back. The confirm offers a full rollback,
        // and "no" declines it.
        out = session.run("select 0", "click rollback", "confirm no");
        assertTrue(out.contains("[confirm] 当前任务暂不支持选择部分数据进行回滚，只能进行全部回滚，是否要全部回滚？"), out);
        // The base config rollback.selected.general enables partial rollback. Of the two chosen
        // rows, only E001 is synced, so it becomes H, the tip names the other as not eligible, and
        // E003 stays F.
        out = session.run(concat(new String[] {"data hric_baseconfig number=rollback.selected.general value=true",
            "select 0,1", "click rollback"}, WAIT));
        assertTrue(out.contains("[tip] 只能回滚同步成功、更新为已验证成功的数据"), out);
        assertTrue(rows().contains("number=E001 initstatus=H") && rows().contains("number=E003 initstatus=F"), rows());
        // The full rollback counts the one row still synced (E003), deletes its business record
        // and leaves hrpi_person empty.
        out = session.run(concat(new String[] {"click rollback", "confirm yes"}, WAIT));
        assertTrue(out.contains("[confirm] 当前操作将会删除业务表中本次任务同步的1条数据，请确定是否继续？")
            && rows().contains("number=E003 initstatus=H") && session.run("list hrpi_person").contains("(0 hrpi_person)"), out);
    }

    @Test
    void j56APartialRollbackTakesAtMost5000Rows() {
        // With 5001 rows selected, one more than the limit of 5000, the rollback is refused.
        many(5001, "F");
        String out = onTheList("data hric_baseconfig number=rollback.selected.general value=true",
            "select " + IntStream.range(0, 5001).mapToObj(String::valueOf).collect(Collectors.joining(",")), "click rollback");
        assertTrue(out.contains("[error] 选择部分数据回滚，一次最多选择5000条"), out);
    }

    private static void many(int count, String status) {
        // Writes rows straight to the data store, without the session, in batch B0 for task 101.
        DynamicObject[] rows = new DynamicObject[count];
        for (int i = 0; i < count; i++) {
            rows[i] = new DynamicObject(EntityMetadataCache.getDataEntityType(MID));
            rows[i].set("number", "M" + i);
            rows[i].set("hrictaskid", 101L);
            rows[i].set("initstatus", status);
            rows[i].set("initbatchnumber", "B0");
        }
        DataStore.save(rows);
    }

    @Test
    void j57OnlyRowsNotSyncedAreDiscardedAndListedApart() {
        synced();
        // The first discard covers a synced and an unsynced row, so one fails and one succeeds.
        // The second picks a synced row and fails. The detail list then shows only the one
        // discarded row, with status J.
        String out = session.run("select 0,1", "click discard", "select 0", "click discard", "click discarddetail", "show");
        assertTrue(out.contains("[tip] 共2条数据，废弃成功1条，废弃失败1条\n失败原因: 仅可选择除了同步成功、更新为已验证成功、更新为已完成成功3种状态以外的数据进行废弃")
            && out.contains("[tip] 废弃失败\n失败原因:") && out.contains("[opened] hric_discarddetaillist \"废弃数据明细\"")
            && out.contains("(1 rows)") && out.contains("initstatus=J"), out);
    }

    @Test
    void j58TheSourceSystemIsPulledThroughItsEnabledIntegrationService() {
        // Plan P1 pulls from source system S1, but the item is first set to S2, so no integration
        // service matches. The flow starts disabled (enable=0).
        session.run("data hric_sourcesys number=S1 name=旧系统", "data hric_sourcesys number=S2 name=薪酬",
            "data hric_initplan id=501 number=P1 name=核心人力 structnumber=001 configmode=B planstatus=B layer=1 sourcesystem=S1",
            "data isc_service_flow id=301 number=SF1 name=人员流程 enable=0", "data isc_service_flow_r number=SF1 name=人员流程",
            ITEM + " dientryentity[0].sourcesystem=S2 dientryentity[0].integrationservicetype=isc_service_flow"
                + " dientryentity[0].discheme=SF1");
        // Matching S1 with the flow still disabled gives the not-enabled tip. Enabling it runs the
        // flow, completes the bar and counts one introduction for task 101.
        String out = onTheList("click sourcesystemdi",
            ITEM + " dientryentity[0].sourcesystem=S1 dientryentity[0].integrationservicetype=isc_service_flow"
                + " dientryentity[0].discheme=SF1", "click sourcesystemdi",
            "data isc_service_flow id=301 number=SF1 name=人员流程 enable=1", "click sourcesystemdi",
            "focus hric_moretagfortask", "click progressbarap", "show", "list hric_taskopcount");
        assertTrue(out.contains("[tip] 暂无匹配的集成服务，请先去关联的实施项基础资料配置。")
            && out.contains("[tip] 当前任务匹配的集成服务\"人员流程\"状态不是可用，请先去启用。")
            && out.contains("[currbtn] \"源系统集成\"") && out.contains("[progressbarap] 100% execution complete")
            && out.contains("inittaskid=101 introductioncount=1"), out);
        // The flow instance's input is task 101's rows in status A.
        assertTrue(session.run("list isc_sf_proc_inst").contains("flow=SF1 input=[{initstatus=A, hrictaskid=101"));
        // A data-copy trigger on the same item starts an execution with the same kind of input.
        out = session.run("data isc_data_copy_trigger number=DC1 name=人员复制", ITEM + " dientryentity[0].sourcesystem=S1"
            + " dientryentity[0].integrationservicetype=isc_data_copy_trigger dientryentity[0].discheme=DC1",
            "focus hric_innerlist", "click sourcesystemdi", "list isc_data_copy_execution");
        assertTrue(out.contains("trigger=DC1 input={initstatus=A, hrictaskid=101"), out);
    }

    @Test
    void j59OnlyRowsNotYetSyncedAreRevisedAndTextsKeepTheirLength() {
        synced();
        // The first selection includes a synced row and is refused. Row 1 alone opens the dialog,
        // whose field list leaves out system fields such as initbatchnumber and initstatus. A
        // 256-character text exceeds the 255 limit and keeps the dialog open.
        String out = session.run("select 0,1", "click batch_modify", "select 1", "click batch_modify", "show",
            "set fieldnames number", "set textfield " + String.join("", Collections.nCopies(256, "E")), "do batch_save", "show");
        assertTrue(out.contains("[error] 初始化状态为待初始化校验、初始化校验失败、业务校验失败、同步失败、回滚成功才能修订, 请检查。")
            && out.contains("[opened] hric_midbatchmodify") && out.contains("items: ") && out.contains(", number ")
            && !out.contains("initbatchnumber ") && !out.contains(", initstatus ")
            && out.contains("[tip] 输入长度超长，最大长度：255") && out.contains("textfield: visible"), out);
    }

    @Test
    void j59BatchModifySavesTheFieldOfTheRowsStillOpenToRevision() {
        // The dialog is opened while both rows are still open to revision. E001 is then synced
        // behind it, so only one row is saved.
        onTheList("select 0,1", "click batch_modify", "set fieldnames name", "set textfield 新名");
        DynamicObject synced = DataStore.find(MID, new QFilter("number", "=", "E001")).get(0);
        synced.set("initstatus", "F");
        DataStore.save(synced);
        String out = session.run("do batch_save", "close", "show", "list " + MID + " number,name");
        assertTrue(out.contains("[opened] bos_operationresult") && out.contains("message = 共2条单据，修改成功1条，失败1条")
            && out.contains("number=E001 name=NE001") && out.contains(" name=新名"), out);
    }

    @Test
    void j60TheTemplateDescriptionAndTheFullErrorAreShown() {
        validated();
        // Without a description the template shows "no data". The link shows row 1's full error.
        // Rewriting template 9001 with a description changes what the next click shows.
        String out = session.run("click templatedescription", "link initerrormsg 1",
            "data hric_initinducttp id=9001 number=TP1 name=人员模板 intermediatetable=" + MID + " description=按员工编号每人一行",
            "click templatedescription");
        assertTrue(out.contains("[message] 模板描述 | 暂无数据") && out.contains("| 必录字段编码*的值不能为空;")
            && out.contains("[message] 模板描述 | 按员工编号每人一行"), out);
    }

    @Test
    void j61TheExportPutsTheErrorsInTheFirstColumn() throws Exception {
        validated();
        // The first export covers the two selected rows. With the selection cleared, the second
        // covers all three rows and its file name includes 人员_人员_.
        String out = session.run("select 1,2", "click exportlist", "select none", "click exportlist");
        Matcher files = Pattern.compile("\\[download\\] (\\S+\\.xlsx) \\((\\d) rows\\)").matcher(out);
        assertTrue(files.find() && "2".equals(files.group(2)), out);
        // The caption comes first, then one cell per row: the error for the failed row, and empty
        // cells for the passed one and the trailing line.
        assertEquals("初始化错误信息|必录字段编码*的值不能为空;||", firstColumn(files.group(1)));
        assertTrue(files.find() && "3".equals(files.group(2)) && files.group(1).contains("人员_人员_"), out);
        assertEquals("初始化错误信息||必录字段编码*的值不能为空;||", firstColumn(files.group(1)), "a second export starts afresh");
    }

    @Test
    void j61AtMost20000RowsAreExported() {
        // 20001 rows plus the three seeded ones exceed 20000, so the full export is refused, while
        // one selected row exports.
        many(20001, "A");
        String out = onTheList("click exportlist", "select 0", "click exportlist");
        assertTrue(out.contains("[error] 引出数据不能超过2万条！") && out.contains("(1 rows)"), out);
    }

    /** The first column of an exported sheet from its caption row on, joined with "|". */
    private static String firstColumn(String file) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            StringBuilder column = new StringBuilder();
            // Reads from row index 3, where the caption is. DataFormatter turns empty cells into
            // "", so they still add a separator.
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                column.append(new DataFormatter().formatCellValue(sheet.getRow(r).getCell(0))).append('|');
            }
            return column.toString();
        }
    }
}
