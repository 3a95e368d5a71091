/*
 * Reads one configuration value from hric_baseconfig by configuration number. The result is the
 * stored value string, or null when the key is empty or no row matches.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 基础配置服务类：按配置编码读取基础配置（hric_baseconfig）的配置值
 */
public class BaseConfigServiceHelper {

    /**
     * 基础配置实体
     */
    private static final String ENTITY_BASE_CONFIG = "hric_baseconfig";

    /**
     * 配置编码字段
     */
    private static final String FIELD_NUMBER = "number";

    /**
     * 配置值字段
     */
    private static final String FIELD_VALUE = "value";

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(ENTITY_BASE_CONFIG);

    /**
     * 取配置值
     *
     * @param configKey 配置编码，如 "hric_initannex_size"、"rollback.selected.general"
     * @return 配置值；没有该配置时为 null
     */
    public static String get(String configKey) {
        // An empty or null key returns null without querying, the same result as a missing
        // configuration.
        if (HRStringUtils.isEmpty(configKey)) {
            return null;
        }
        // Only the value field is selected. Callers get the raw string and must parse numbers or
        // flags themselves.
        DynamicObject config = SERVICE_HELPER.queryOne(FIELD_VALUE,
                new QFilter[]{new QFilter(FIELD_NUMBER, QCP.equals, configKey)});
        return config == null ? null : config.getString(FIELD_VALUE);
    }
}
