package kd.hrmp.hric.bussiness.service.back;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.exception.KDHricException;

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
            if (!AbstractCallbackHandle.class.isAssignableFrom(clazz)) {
                throw new KDHricException(ResManager.loadKDString("回调处理类{0}不是事务回调处理。",
                        "AbstractCallbackHandle_0", "hrmp-hric-business", className));
            }
            return (AbstractCallbackHandle) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            LOG.error("[HRIC] callback class {} can not be created", className);
            throw new KDHricException(ResManager.loadKDString("回调处理类{0}无法创建。",
                    "AbstractCallbackHandle_1", "hrmp-hric-business", className));
        }
    }
}
