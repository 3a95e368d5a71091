/*
 * Reads and saves the per-task operation-count record in hric_taskopcount. A record is looked up
 * by inittaskid and written back through the same shared helper.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任务操作次数服务类(hric_taskopcount): 任务的源系统集成引入次数
 */
public class InitTaskCountServiceHelper {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hric_taskopcount");

    /**
     * 任务的操作次数
     *
     * @param taskId 任务id
     * @return 操作次数, 没有时为 null
     */
    public static DynamicObject getByTaskId(Long taskId) {
        // A null task id returns null without querying, which is the same result as a task with no
        // record.
        if (taskId == null) {
            return null;
        }
        return SERVICE_HELPER.loadDynamicObject(new QFilter("inittaskid", QCP.equals, taskId));
    }

    /**
     * 保存任务的操作次数
     *
     * @param taskOpCount 操作次数
     */
    public static void saveOne(DynamicObject taskOpCount) {
        SERVICE_HELPER.saveOne(taskOpCount);
    }
}
