/*
 * Saves an initialization service log object to the hric_initservicelog entity and returns
 * whatever saveOne returns.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化服务日志服务类
 */

public class InitFinishServiceHelper {
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_initservicelog");

    public static Object saveVerifyLog(DynamicObject dys) {
        return serviceHelper.saveOne(dys);
    }
}
