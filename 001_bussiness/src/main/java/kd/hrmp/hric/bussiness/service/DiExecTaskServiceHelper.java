/*
 * Maintains integration execution records in hric_diexectask, linked to a task through the
 * inittask field. Saving first deletes any rows for the same task and then inserts the new one.
 * Reading takes the row with the highest id, and deleting removes every row of the task. The task
 * id is taken as a String for deletion but as a Long or long elsewhere.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 源系统集成执行记录服务类(hric_diexectask): 任务当前进行中的集成(启动方案执行编号或服务流程实例)
 */
public class DiExecTaskServiceHelper {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hric_diexectask");

    /**
     * 删除任务的集成执行记录(集成结束)
     *
     * @param initTaskId 任务id
     */
    public static void delExecTaskByInitTaskId(String initTaskId) {
        if (HRStringUtils.isEmpty(initTaskId)) {
            return;
        }
        // Long.valueOf throws NumberFormatException for a non-numeric id. Null or empty ids return
        // early before reaching it.
        SERVICE_HELPER.deleteByFilter(new QFilter[]{new QFilter("inittask", QCP.equals, Long.valueOf(initTaskId))});
    }

    /**
     * 任务进行中的集成执行记录
     *
     * @param initTaskId 任务id
     * @return 执行记录, 没有时为 null
     */
    public static DynamicObject getExecTaskByInitTaskId(Long initTaskId) {
        if (initTaskId == null) {
            return null;
        }
        // Ordering by "id desc" means that if more than one row exists for the task, the row with
        // the highest id is returned.
        return SERVICE_HELPER.queryOne("id,inittask,dinumber,ditype",
                new QFilter[]{new QFilter("inittask", QCP.equals, initTaskId)}, "id desc");
    }

    /**
     * 保存任务的集成执行记录, 替换该任务之前的记录
     *
     * @param execTask 执行记录
     */
    public static void saveDiExecTask(DynamicObject execTask) {
        // The task id is read from the record being saved, so execTask must already have inittask
        // set.
        long initTaskId = execTask.getLong("inittask");
        // The delete must run before saveOne. In the reverse order it would also remove the record
        // just saved.
        SERVICE_HELPER.deleteByFilter(new QFilter[]{new QFilter("inittask", QCP.equals, initTaskId)});
        SERVICE_HELPER.saveOne(execTask);
    }
}
