/*
 * Runs the middle-table engine for task 7007 through its page handles: init check, business check,
 * sync into the business object, and rollback. Setup generates table hric_0tsthandle from a
 * template, empties it, then points the template at hrtest_empshort, so the checks and the sync
 * run against that object. Rows are saved straight into the middle table at status A. Each handle
 * starts an operation, and waitFor polls ProcessingServiceFactory until it ends, returning its
 * key, percent and row count. The second test seeds a running exec task to show that a new
 * operation is refused while one is in progress.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Database;
import kd.bos.standin.DataStore;
import kd.hrmp.hric.bussiness.TestData;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.service.processing.ProcessingServiceFactory;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;
import kd.hrmp.hric.common.exception.KDHricException;

/**
 * The middle-table engine as the task list starts it: init check (must-input), business check (length,
 * references), sync into the business object and its rollback; the operation's state from ProcessingServiceFactory.
 */
class MidTableHandleTest {

    private static final String MID = "hric_0tsthandle";

    /**
     * The same value is the rows' hrictaskid, the key for the processing service, and the exec
     * task's batchnumber.
     */
    private static final long TASK = 7007L;

    @BeforeEach
    void middleTableOfATemplate() {
        DataStore.clear();
        Database.execute("DELETE FROM t_hric_exectask", null);
        RequestContext.get().setCurrUserId(TestData.save("bos_user", "number", "zhang", "name", "张三").getLong("id"));
        DynamicObject bo = TestData.save("bos_entityobject", "number", "hrtest_employee", "name", "员工");
        DynamicObject tpl = TestData.template(MID, bo, "number", true, null, "remark", true, null, "org", true, "number");
        // Entry index 2 is made must-input with the label 编码*, and that label appears in the
        // message for the row with an empty number.
        tpl.set("uniquestring", ",number,");
        tpl.getDynamicObjectCollection("treeentryentity").get(2).set("ismustinput", true);
        tpl.getDynamicObjectCollection("treeentryentity").get(2).set("entityname", "编码*");
        DataStore.save(tpl);
        assertEquals(0, ServiceFactory.getService(IMidTableDomainService.class).generate(tpl).size());
        Database.execute("DELETE FROM t_" + MID, null);
        // the business object is then changed: its remark shortened (to 10)
        tpl.set("entityobjscope", TestData.save("bos_entityobject", "number", "hrtest_empshort", "name", "员工"));
        DataStore.save(tpl);
        TestData.save("hric_bizarea", "number", "BA01", "name", "组织");
    }

    private static void row(String number, String remark, String org) {
        // Every row starts at initstatus A in batch B1 under the task.
        TestData.save(MID, "number", number, "remark", remark, "org", org, "hrictaskid", TASK,
            "initstatus", "A", "initbatchnumber", "B1");
    }

    private static MidTableHandleInfo info() {
        return new MidTableHandleInfo(TASK, MID, (ExecTaskCallbackBo) null);
    }

    /** Waits for the task's operation to end: its kind and the number of rows it got through. */
    private static String waitFor() throws InterruptedException {
        TaskProcessingVO vo = ProcessingServiceFactory.getProcessingService().get(TASK);
        for (int i = 0; i < 1200 && vo.isProcessing(); i++) {
            Thread.sleep(25);
            vo = ProcessingServiceFactory.getProcessingService().get(TASK);
        }
        return vo.getOperateEnum().getBtnKey() + " " + vo.getPercent() + "% " + vo.getFinishCount();
    }

    private static String rows() {
        // Each row becomes "number:status" plus its error message when one exists, and the rows
        // are sorted. An empty number therefore sorts first as ":C ...", and E4 ends up fourth.
        return Arrays.stream(TestData.all(MID)).map(row -> row.getString("number") + ":" + row.getString("initstatus")
            + (row.getString("initerrormsg_tag") == null || row.getString("initerrormsg_tag").isEmpty() ? ""
                : " " + row.getString("initerrormsg_tag")))
            .sorted().collect(Collectors.joining("\n"));
    }

    @Test
    void rowsAreCheckedSyncedAndRolledBack() throws InterruptedException {
        row("", "ok", "BA01");
        row("E2", "far too long text", "BA01");
        row("E3", "ok", "XX99");
        row("E4", "fine", "BA01");

        // The init check covers all four rows: the empty number goes to C with the must-input
        // message, and the others go to B.
        new InitValidatePageHandle(info()).handle();
        assertEquals("initvalidate 100% 4", waitFor());
        assertEquals(":C 必录字段编码*的值不能为空;\nE2:B\nE3:B\nE4:B", rows());

        // Only the three rows at B are checked. E2's remark is longer than 10 characters and E3's
        // org has no match, so both go to E, while E4 passes to D.
        new BizValidatePageHandle(info()).handle();
        assertEquals("bizvalidation 100% 3", waitFor());
        assertEquals(":C 必录字段编码*的值不能为空;\nE2:E 字段remark的值长度超过最大长度10;\n"
            + "E3:E 字段org所对应值XX99在基础资料中不存在;\nE4:D", rows());

        // Only the single row at D is synced. It becomes F, and a hrtest_empshort record is
        // created with its org resolved by number.
        new SyncBizTablePageHandle(info()).handle();
        assertEquals("syncbiz 100% 1", waitFor());
        assertEquals("E4:F", rows().split("\n")[3]);
        DynamicObject[] synced = TestData.all("hrtest_empshort");
        assertEquals("E4 fine BA01", synced[0].getString("number") + " " + synced[0].getString("remark") + " "
            + synced[0].getDynamicObject("org").getString("number"));
        // The middle-table row keeps the new business record's id in hricbizid.
        assertEquals(synced[0].getLong("id"), DataStore.find(MID, new QFilter("number", "=", "E4")).get(0).getLong("hricbizid"));

        // Rollback handles that one synced row: it sets E4 to H and deletes the business record.
        new RollbackInitDataHandle(info()).handle();
        assertEquals("rollback 100% 1", waitFor());
        assertEquals("E4:H", rows().split("\n")[3]);
        assertEquals(0, TestData.all("hrtest_empshort").length);
    }

    @Test
    void aSecondOperationWhileOneRunsIsRefused() {
        row("E1", "ok", "BA01");
        // An exec task numbered "7007-syncbiz" at status D with count 5 makes the processing
        // service report a running SYNC of 5 rows at 0%.
        TestData.save("hric_exectask", "number", TASK + "-syncbiz", "taskstatus", "D", "operatetype", "D",
            "batchnumber", TASK, "pid", 0L, "count", 5, "taskstarttime", new Date());
        TaskProcessingVO running = ProcessingServiceFactory.getProcessingService().get(TASK);
        assertEquals(OperateEnum.SYNC, running.getOperateEnum());
        assertEquals(Long.valueOf(5), running.getTotalCount());
        assertEquals(0, running.getPercent());

        // Starting the init check is refused with a message saying processing is under way, and
        // the row stays at A.
        KDHricException error = assertThrows(KDHricException.class, () -> new InitValidatePageHandle(info()).handle());
        assertTrue(error.getMessage().contains("正在处理中"), error.getMessage());
        assertEquals("E1:A", rows());
    }
}
