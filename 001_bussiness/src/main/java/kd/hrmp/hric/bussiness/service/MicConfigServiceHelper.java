/*
 * Looks up the implementation class name configured for a business object in the write-service
 * configuration, through WriteServiceHelper.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 写入服务配置（hric_micconfig）服务类
 */
public class MicConfigServiceHelper {

    /**
     * 业务对象在写入服务配置中的实现类
     *
     * @param entityNumber 业务对象编码
     * @return 实现类；没有配置时为空串
     */
    public static String getImplementNameByAppScope(String entityNumber) {
        DynamicObject micConfig = new WriteServiceHelper(entityNumber).getWriteServiceDynamicObject();
        if (micConfig == null) {
            return "";
        }
        String implClass = micConfig.getString("implclass");
        // A missing configuration row and a null implclass both become an empty string, so callers
        // never receive null.
        return implClass == null ? "" : implClass;
    }
}
