/*
 * Writes one application log entry through the platform log service. The entry is tagged with the
 * entity, the operation name, the description, the current user and the current time.
 */
package kd.hrmp.hric.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 业务日志工具
 */
public class LogUtils {

    /**
     * 记录应用操作日志
     *
     * @param entityNumber 实体编码
     * @param operationName 操作名称
     * @param description 操作描述
     */
    public static void recordAppLog(String entityNumber, String operationName, String description) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizObjID(entityNumber);
        logInfo.setOpName(operationName);
        logInfo.setOpDescription(description);
        // The user id is read from the current RequestContext, so this must run where a request
        // context is set.
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOpTime(new Date());
        LogServiceHelper.addLog(logInfo);
    }
}
