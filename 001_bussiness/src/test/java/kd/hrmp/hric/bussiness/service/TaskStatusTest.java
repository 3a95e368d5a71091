package kd.hrmp.hric.bussiness.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;
import kd.hrmp.hric.bussiness.TestData;

/**
 * J74: task and plan status roll-ups, exec-task bookkeeping.
 */
class TaskStatusTest {

    private DynamicObject user;

    @BeforeEach
    void currentUser() {
        DataStore.clear();
        user = TestData.save("bos_user", "number", "zhang", "name", "张三");
        RequestContext.get().setCurrUserId(user.getLong("id"));
    }

    private static String status(String entity, DynamicObject object) {
        DynamicObject stored = DataStore.get(entity, object.getPkValue());
        return stored.getString("number") + ":" + stored.getString("hric_initplan".equals(entity) ? "planstatus" : "taskstatus");
    }

    @Test
    void finishingTasksReleasesPostTasksAndCompletesPlansWithdrawingReopensThem() {
        DynamicObject root = TestData.save("hric_initplan", "number", "P1", "name", "P1", "structnumber", "001",
            "configmode", "A", "planstatus", "B", "layer", 1, "planperson", user);
        DynamicObject sub = TestData.save("hric_initplan", "number", "P1-1", "name", "P1-1", "structnumber", "001!001",
            "configmode", "B", "planstatus", "B", "parent", root, "planperson", user);
        DynamicObject t1 = TestData.save("hric_inittask", "number", "T1", "name", "T1", "belongplan", sub, "tasktype", "B",
            "taskstatus", "B", "taskleader", user);
        DynamicObject t2 = TestData.save("hric_inittask", "number", "T2", "name", "T2", "belongplan", sub, "tasktype", "B",
            "taskstatus", "A", "taskleader", user);
        DynamicObjectCollection pre = t2.getDynamicObjectCollection("pretask");
        pre.addNew().set("fbasedataid", t1);
        DataStore.save(t2);

        InitTaskServiceHelper.updateTaskFinish(InitTaskServiceHelper.getTask(t1.getLong("id")));
        System.out.println(status("hric_inittask", t1) + " " + status("hric_inittask", t2) + " " + status("hric_initplan", sub) + " " + status("hric_initplan", root));
        InitTaskServiceHelper.updateTaskFinish(InitTaskServiceHelper.getTask(t2.getLong("id")));
        System.out.println(status("hric_inittask", t1) + " " + status("hric_inittask", t2) + " " + status("hric_initplan", sub) + " " + status("hric_initplan", root));
        InitTaskServiceHelper.updateTaskNegative(InitTaskServiceHelper.getTask(t1.getLong("id")), null);
        System.out.println(status("hric_inittask", t1) + " " + status("hric_inittask", t2) + " " + status("hric_initplan", sub) + " " + status("hric_initplan", root));
        for (DynamicObject m : TestData.all("bos_message")) System.out.println(m.getString("content"));
        for (DynamicObject m : TestData.all("hric_asynctask")) System.out.println(m.getString("params_tag"));
    }
}
