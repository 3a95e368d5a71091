/*
 * Drives the import template page through a ShellSession script, as an admin, on a new template
 * that has number, name, area and sub-area filled in. Choosing a business object fills the field
 * tree and the middle table code, and row flags are then set by row index. The tests also cover
 * moving rows, opening the generation log, and downloading after a save has run its background
 * job, which awaitAsyncTasks waits for.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The import template page (hric_initinducttp, InitTemplateEditPlugin): the field tree of the business
 * object and its flags, moving rows, the generation log and the template download.
 */
class InitTemplateEditPluginTest {

    private ShellSession session;

    @BeforeEach
    void setUp() {
        session = new ShellSession();
        // No business object is chosen here, so each test picks hrpi_person itself, or leaves it
        // empty to hit the empty-state checks.
        session.run("data bos_user number=zhang name=张三 isadmin=true", "login zhang",
            "data hric_bizarea number=G1 name=核心人力", "data hric_bizsubarea number=S1 name=人员 group=G1",
            "data bos_entityobject number=hrpi_person name=人员", "open hric_initinducttp", "set number T1",
            "set name 人员模板", "set group G1", "set bizsubarea S1");
    }

    @Test
    void j37TheObjectGivesTheFieldTreeAndTheFlagsCascade() {
        // Choosing hrpi_person fills the tree and sets the middle table code hric_0person. Setting
        // must-input on row 3 (the number field) also turns on import and field, and adds number
        // to the group field items.
        String out = session.run("set entityobjscope hrpi_person", "set ismustinput true 3", "show");
        assertTrue(out.contains("intermediatetable = hric_0person") && out.contains("2 id=")
            && out.contains("entitynumber=number numberalias=number istablehead=false isfield=true isimport=true ismustinput=true")
            && out.contains("[groupfield] items: number"), out);
        out = session.run("set isimport true 1", "set isimport false 4", "show");
        assertTrue(out.contains("entitynumber=datastatus numberalias=datastatus istablehead=false isfield=true isimport=true")
            && out.contains("entitynumber=billhead istablehead=true isfield=false isimport=false"), "a parent follows all its children: " + out);
        out = session.run("data hric_bizarea number=G2 name=薪酬", "set group G2", "show");
        assertTrue(!out.contains("bizsubarea = S1") && !out.contains("entityobjscope =")
            && out.contains("treeentryentity: 0 row(s)"), "a new area clears the sub-area and the object: " + out);
    }

    @Test
    void j38RowsMoveButNotPastTheIdRow() {
        session.run("set entityobjscope hrpi_person");
        // Each of the three moves tries to move the id row or move a row past it, so the refusal
        // prints three times. Splitting with limit -1 keeps a trailing empty piece, so 4 pieces
        // means exactly 3 refusals.
        String out = session.run("select treeentryentity 3", "click entryup", "select treeentryentity 2", "click entrydown",
            "select treeentryentity 0,3", "click entryup");
        assertTrue(out.split("移动属性不能改变内码属性的位置", -1).length == 4, out);
        out = session.run("select treeentryentity 4", "click entryup", "show");
        // A row below the id row can move up, and the selection follows it to row 3.
        assertTrue(out.contains("2 id=") && out.contains("entitynumber=id ") && out.contains("3 id=")
            && out.matches("(?s).*3 id=\\d+ seq=4 pid=\\d+ entityname=Name.*") && out.contains("; selected [3]"), out);
    }

    @Test
    void j40TheLogNeedsASavedTemplate() throws InterruptedException {
        // The log is refused until the template is saved. After the save, it opens as a modal list
        // that shows only the async tasks of this template's middle table, so the seeded
        // hric_0other task is absent from the output after "show".
        String out = session.run("do showlog", "set entityobjscope hrpi_person", "set uniquestring ,number,",
            "set isimport true 3", "do save", "data hric_asynctask objnumber=hric_0other status=20", "do showlog", "show");
        // Waits for the generation job started by the save, so it does not run on into the next
        // test.
        session.awaitAsyncTasks();
        assertTrue(out.contains("[error] 请先保存模板") && out.contains("[opened] bos_listf7 \"Async task\" (Modal)")
            && out.contains("objnumber=hric_0person objname=人员模板")
            && !out.substring(out.indexOf("> show")).contains("hric_0other"), out);
    }

    @Test
    void j41TheSavedTemplateDownloadsOnceItsJobMadeTableAndImportTemplate() throws InterruptedException {
        // The download is refused twice: first for an empty middle table code, then after the code
        // is set but the table has not yet been generated.
        String out = session.run("do btndownload", "set entityobjscope hrpi_person", "set intermediatetable hric_0person41",
            "do btndownload", "set uniquestring ,number,", "set isimport true 3", "do save");
        // After the save's job has finished, the download is refused until a refresh reloads the
        // saved import template. It then returns an export.do link for an .xlsx file.
        out += session.awaitAsyncTasks() + session.run("do btndownload", "do refresh", "do btndownload");
        assertTrue(out.contains("[message] 缓存表编码不能为空") && out.contains("[message] 请先生成缓存表，再下载模板")
            && out.contains("objnumber=hric_0person41 status=20")
            && out.contains("[message] 请保存引入引出模板后下载") && out.contains("form/export.do?templateid=")
            && out.contains("formid=hric_0person41") && out.contains(".xlsx\n  [success] 下载成功"), out);
    }
}
