/*
 * Holds one business-object code and reads that object's configuration row from hric_micconfig by
 * matching the row's entityobjscope number. MicConfigServiceHelper is one caller.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 写入服务配置：一个实体（缓存表对应的业务对象）在写入服务配置（hric_micconfig）中的配置行
 */
public class WriteServiceHelper {

    /**
     * 写入服务配置实体
     */
    private static final String ENTITY_MIC_CONFIG = "hric_micconfig";

    /**
     * 配置行的业务对象字段（业务对象编码取其 number）
     */
    private static final String FIELD_ENTITY = "entityobjscope";

    /**
     * 调用方读取的配置字段
     */
    private static final String SELECT_PROPERTIES = "configtype,implclass,entityobjscope";

    /**
     * One helper is shared by all instances, and each instance carries only its code.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(ENTITY_MIC_CONFIG);

    /**
     * 业务对象编码
     */
    private final String entityCode;

    /**
     * @param entityCode 业务对象编码
     */
    public WriteServiceHelper(String entityCode) {
        this.entityCode = entityCode;
    }

    /**
     * 取该业务对象的写入服务配置
     *
     * @return 配置行；业务对象编码为空或没有配置时为 null
     */
    public DynamicObject getWriteServiceDynamicObject() {
        // A null or empty code returns null without querying.
        if (HRStringUtils.isEmpty(entityCode)) {
            return null;
        }
        // The code must equal entityobjscope.number exactly, and only configtype, implclass and
        // entityobjscope are loaded.
        return SERVICE_HELPER.queryOne(SELECT_PROPERTIES,
                new QFilter[]{new QFilter(FIELD_ENTITY + ".number", QCP.equals, entityCode)});
    }
}
