/*
 * Reads the initialization service log hric_initservicelog for one plan through a single shared
 * helper, newest operation first.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化服务日志（hric_initservicelog）查询服务类
 */
public class InitServiceLongServiceHelper {

    /**
     * One helper instance bound to hric_initservicelog serves every call.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hric_initservicelog");

    /**
     * 计划的初始化服务日志，按操作时间倒序
     *
     * @param planId 计划id
     * @return 服务日志：operationdate、operationperson、operationtype、operationobj
     */
    public static DynamicObject[] getServiceLogByPlanId(long planId) {
        return SERVICE_HELPER.query("id, planid, operationdate, operationperson, operationtype, operationobj",
                new QFilter[] {new QFilter("planid", "=", planId)}, "operationdate desc");
    }
}
