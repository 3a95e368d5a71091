/*
 * Base type for callbacks run after a cache-table processing transaction, with static helpers that
 * find and build the configured subclass. getRefClassName reads a class name from base
 * configuration. create instantiates that class by reflection through its no-argument constructor
 * and checks that it extends this type. Subclasses implement callback and can call saveVerifyLog
 * to record a verification result through InitVerifyLogServiceHelper.
 */
package kd.hrmp.hric.bussiness.service.back;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.bussiness.service.InitVerifyLogServiceHelper;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.ConvertUtils;

/**
 * 事务回调处理基类: 中间表处理事务(hric_exectask)结束后, 按回调类编码执行的处理
 * <p>
 * 回调类编码(如 exectask.callback.class.taskfinish)在基础配置(hric_baseconfig)中配置为回调处理类的类名,
 * 回调处理类继承本类.
 */
public abstract class AbstractCallbackHandle {

    private static final Log LOG = LogFactory.getLog(AbstractCallbackHandle.class);

    /**
     * 执行回调
     *
     * @param callbackBo 回调参数
     */
    public abstract void callback(ExecTaskCallbackBo callbackBo);

    /**
     * 回调类编码配置的回调处理类名
     *
     * @param refClassNumber 回调类编码
     * @return 类名, 没有配置时为 null
     */
    public static String getRefClassName(String refClassNumber) {
        String className = BaseConfigServiceHelper.get(refClassNumber);
        // A blank or missing setting becomes null, and a found name is trimmed so stray spaces in
        // configuration do not break Class.forName in create.
        return HRStringUtils.isEmpty(className) ? null : className.trim();
    }

    /**
     * 按类名创建回调处理
     *
     * @param className 回调处理类名
     * @return 回调处理
     */
    public static AbstractCallbackHandle create(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // A class that loads but does not extend this type fails with KDHricException. That
            // exception is not a ReflectiveOperationException, so it passes the catch below
            // unchanged.
            if (!AbstractCallbackHandle.class.isAssignableFrom(clazz)) {
                throw new KDHricException(ResManager.loadKDString("回调处理类{0}不是事务回调处理。",
                        "AbstractCallbackHandle_0", "hrmp-hric-business", className));
            }
            // The class needs an accessible no-argument constructor. A missing class, a missing
            // constructor or a failing constructor all end in the catch.
            return (AbstractCallbackHandle) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is logged and reported as a KDHricException naming the class.
            LOG.error("[HRIC] callback class {} can not be created", className);
            throw new KDHricException(ResManager.loadKDString("回调处理类{0}无法创建。",
                    "AbstractCallbackHandle_1", "hrmp-hric-business", className));
        }
    }

    /**
     * 记核实日志(核实通过/不通过), 任务页操作时的参数: taskId 核实任务, userId 操作人, isPass 是否通过, 备注 remake
     *
     * @param callbackBo 回调参数
     */
    protected static void saveVerifyLog(ExecTaskCallbackBo callbackBo) {
        Map<String, Object> param = callbackBo.getBasicParam();
        // remake is read from the other parameters as a map of language to text and copied into a
        // LocaleString. When it is absent, the log's remake stays null.
        Map<String, String> remakeParam = (Map<String, String>) callbackBo.getOtherParam().get("remake");
        LocaleString remake = null;
        if (remakeParam != null) {
            remake = new LocaleString();
            remake.putAll(remakeParam);
        }
        DynamicObject verifyLog = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_verifytasklog"));
        verifyLog.set("verifytaskid", ConvertUtils.toLong(param.get("taskId")));
        // The verify date is the time the callback runs.
        verifyLog.set("verifydate", new Date());
        // The result counts as passed only when isPass equals the string "true". Any other value,
        // including absence, records the not-passed text.
        verifyLog.set("verifyresult", Boolean.TRUE.toString().equals(param.get("isPass"))
                ? ResManager.loadKDString("通过", "AbstractCallbackHandle_2", "hrmp-hric-business", new Object[0])
                : ResManager.loadKDString("不通过", "AbstractCallbackHandle_3", "hrmp-hric-business", new Object[0]));
        verifyLog.set("verifyperson", ConvertUtils.toLong(param.get("userId")));
        verifyLog.set("remake", remake);
        InitVerifyLogServiceHelper.saveVerifyLog(verifyLog);
    }
}
