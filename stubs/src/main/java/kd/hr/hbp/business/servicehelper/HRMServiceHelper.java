/*
 * Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper, written from this project's callers.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/** The HR layer's way of calling another app's business service. */
public class HRMServiceHelper {

    /** Calls a method of an app's business service (cloud, app, service, method) and returns its result. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object[] params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }
}
