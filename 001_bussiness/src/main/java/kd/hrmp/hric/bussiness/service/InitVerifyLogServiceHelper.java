/*
 * Reads and writes verify-task logs in hric_verifytasklog. AbstractCallbackHandle builds a log row
 * and saves it through saveVerifyLog, and getVerifyLogByTask lists a task's logs newest first.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 核实任务日志（hric_verifytasklog）服务类
 */
public class InitVerifyLogServiceHelper {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hric_verifytasklog");

    /**
     * 任务的核实日志，按核实时间倒序
     *
     * @param taskId 任务id
     * @return 核实日志
     */
    public static DynamicObject[] getVerifyLogByTask(long taskId) {
        return SERVICE_HELPER.query("id, verifytaskid, verifydate, verifyresult, verifyperson, remake",
                new QFilter[] {new QFilter("verifytaskid", "=", taskId)}, "verifydate desc");
    }

    /**
     * 保存核实日志
     *
     * @param verifyLog 核实日志
     */
    public static void saveVerifyLog(DynamicObject verifyLog) {
        // The helper is bound to hric_verifytasklog, so the object passed in is expected to be of
        // that type, as the callback builds it.
        SERVICE_HELPER.saveOne(verifyLog);
    }
}
