/*
 * Calls the static helpers InitTaskServiceHelper and InitExecTaskServiceHelper directly on records
 * saved in DataStore, and reads statuses back from the store rather than from the objects passed
 * in. Setup empties the exec-task, pre-task and public-parameter tables and makes zhang the
 * current user. The first test finishes and withdraws tasks in a two-task chain and follows the
 * roll-up into plans P1-1 and P1. The second finishes the children of a parent exec task. The
 * third shows how the cooperation switch first takes its value from the app parameter and is then
 * set on its own.
 */
package kd.hrmp.hric.bussiness.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Database;
import kd.bos.standin.DataStore;
import kd.hrmp.hric.bussiness.TestData;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;
import kd.hrmp.hric.bussiness.domain.init.ISystemParamDomainService;
import kd.hrmp.hric.bussiness.service.processing.ExecTaskCacheHandle;

/**
 * J74: task and plan status roll-ups, exec-task bookkeeping and the cooperation switch, as callers use them.
 */
class TaskStatusTest {

    private DynamicObject user;

    @BeforeEach
    void currentUser() {
        DataStore.clear();
        Database.execute("DELETE FROM t_hric_exectask", null);
        Database.execute("DELETE FROM t_hric_pretask", null);
        Database.execute("DELETE FROM t_hric_publicparameter", null);
        user = TestData.save("bos_user", "number", "zhang", "name", "张三");
        RequestContext.get().setCurrUserId(user.getLong("id"));
    }

    private static String statuses(DynamicObject... objects) {
        // Each object is reloaded by entity name and primary key. Plans report planstatus and
        // everything else taskstatus, giving text such as "T1:C T2:B".
        return Arrays.stream(objects).map(object -> DataStore.get(object.getDataEntityType().getName(), object.getPkValue()))
            .map(stored -> stored.getString("number") + ":" + stored.getString(
                "hric_initplan".equals(stored.getDataEntityType().getName()) ? "planstatus" : "taskstatus"))
            .collect(Collectors.joining(" "));
    }

    private static void finish(DynamicObject task) {
        // The task is fetched again by id so the helper works on a fresh copy rather than on the
        // test's object.
        InitTaskServiceHelper.updateTaskFinish(InitTaskServiceHelper.getTask(task.getLong("id")));
    }

    private static void withdraw(DynamicObject task) {
        InitTaskServiceHelper.updateTaskNegative(InitTaskServiceHelper.getTask(task.getLong("id")), null);
    }

    @Test
    void finishingAndWithdrawingTasksMovesPostTasksAndRollsUpToThePlans() {
        // Both plans start at status B, T1 is running at B, and T2 waits at A with T1 as its
        // pre-task.
        DynamicObject root = TestData.save("hric_initplan", "number", "P1", "name", "P1", "structnumber", "001",
            "configmode", "A", "planstatus", "B", "layer", 1, "planperson", user);
        DynamicObject sub = TestData.save("hric_initplan", "number", "P1-1", "name", "P1-1", "structnumber", "001!001",
            "configmode", "B", "planstatus", "B", "parent", root, "planperson", user);
        DynamicObject t1 = TestData.save("hric_inittask", "number", "T1", "name", "组织执行", "belongplan", sub,
            "tasktype", "B", "taskstatus", "B", "taskleader", user);
        DynamicObject t2 = TestData.save("hric_inittask", "number", "T2", "name", "岗位执行", "belongplan", sub,
            "tasktype", "B", "taskstatus", "A", "taskleader", user);
        t2.getDynamicObjectCollection("pretask").addNew().set("fbasedataid", t1);
        DataStore.save(t2);

        // Finishing T1 sets it to C and moves T2 from A to B; the plans stay at B because T2 is
        // still open.
        finish(t1);
        assertEquals("T1:C T2:B P1-1:B P1:B", statuses(t1, t2, sub, root));
        // Withdrawing T1 reverses both steps: T1 goes back to B and T2 back to A.
        withdraw(t1);
        assertEquals("T1:B T2:A P1-1:B P1:B", statuses(t1, t2, sub, root));
        finish(t1);
        finish(t2);
        // Only when both tasks are done do P1-1 and P1 roll up to C.
        assertEquals("T1:C T2:C P1-1:C P1:C", statuses(t1, t2, sub, root));
        // Withdrawing the last task reopens both plans to B, while T1 stays at C.
        withdraw(t2);
        assertEquals("T1:C T2:B P1-1:B P1:B", statuses(t1, t2, sub, root));

        // Notifications are stored in hric_asynctask params_tag; all of them are joined so each
        // expected text can be matched as a substring.
        String messages = Arrays.stream(TestData.all("hric_asynctask")).map(task -> task.getString("params_tag"))
            .collect(Collectors.joining());
        for (String text : new String[] {"您负责的岗位执行状态已更新为处理中，请前去处理", "您负责的岗位执行状态已更新为等待中，请等待",
            "您负责的P1已更新为已完成，请前去手动执行[计划初始化完成]", "您负责的P1-1状态已更新为执行中"}) {
            assertTrue(messages.contains(text), text);
        }
    }

    @Test
    void aParentExecTaskFinishesWithItsLastRunningChild() {
        // The parent and both children share batch 42; E1 counts 10 rows at status D and E2 counts
        // 5 at status G.
        DynamicObject parent = TestData.save("hric_exectask", "number", "E0", "batchnumber", 42L, "taskstatus", "D");
        DynamicObject first = TestData.save("hric_exectask", "number", "E1", "pid", parent.getLong("id"),
            "batchnumber", 42L, "count", 10, "taskstatus", "D");
        DynamicObject second = TestData.save("hric_exectask", "number", "E2", "pid", parent.getLong("id"),
            "batchnumber", 42L, "count", 5, "taskstatus", "G");
        assertTrue(InitExecTaskServiceHelper.isExistSubExecTask(parent.getLong("id")));

        // Finishing E1 reports its 10 rows as successes, but the parent is not finished because E2
        // is still open.
        ExecTaskCacheHandle done = InitExecTaskServiceHelper.finishTaskStatus(first.getLong("id"));
        assertEquals(Long.valueOf(10), done.getSuccessCount());
        assertFalse(done.getParentTask());
        assertEquals(Long.valueOf(10), InitExecTaskServiceHelper.getFinishCountByPid(parent.getLong("id")));
        // Trying to finish the parent at this point leaves E0 at D.
        InitExecTaskServiceHelper.tryFinishParentTask(first.getLong("id"), InitExecTaskServiceHelper.getExecTaskById(first.getLong("id")));
        assertEquals("E0:D E1:C E2:G", statuses(parent, first, second));

        // With the extra true argument, E2 ends at H rather than C.
        InitExecTaskServiceHelper.finishTaskStatus(second.getLong("id"), true);
        // With no child left open, the parent moves to C, and the finish count is 10 + 5 = 15.
        ExecTaskCacheHandle last = InitExecTaskServiceHelper.tryFinishParentTask(second.getLong("id"),
            InitExecTaskServiceHelper.getExecTaskById(second.getLong("id")));
        assertTrue(last.getParentTask());
        assertEquals("E0:C E1:C E2:H", statuses(parent, first, second));
        assertEquals(Long.valueOf(15), InitExecTaskServiceHelper.getFinishCountByPid(parent.getLong("id")));
        // Saving a return message gives back the batch number 42 and sets E1 to B.
        assertEquals(Long.valueOf(42), InitExecTaskServiceHelper.saveRtnMsg(first.getLong("id"), "{\"ok\":1}"));
        assertEquals("E1:B", statuses(first));
    }

    @Test
    void cooperationStartsFromTheAppParameterAndIsThenSwitchedOnItsOwn() {
        ICooperativeDomainService cooperative = ServiceFactory.getService(ICooperativeDomainService.class);
        // Before the app parameter is set, saving the switch fails and reading it gives false.
        assertFalse(cooperative.saveSystemParameter(true));
        assertFalse(cooperative.getParameterBoolean());
        assertTrue(ServiceFactory.getService(ISystemParamDomainService.class)
            .saveSystemParameter(Collections.<String, Object>singletonMap("iscooperative", true)));

        // initCooperative copies the app parameter's true value. After the switch is saved as
        // false, a second initCooperative does not restore true.
        cooperative.initCooperative();
        assertTrue(cooperative.getParameterBoolean());
        assertTrue(cooperative.saveSystemParameter(false));
        assertFalse(cooperative.getParameterBoolean());
        cooperative.initCooperative();
        assertFalse(cooperative.getParameterBoolean());
    }
}
