/*
 * Reads base configuration values through BaseConfigServiceHelper. isCanRollbackSelect follows an
 * init task to its middle-table entity code. It then picks a config key from that entity's config
 * type and reads it as a boolean. getMidTableDataClearRule parses the middle-table clear-rule JSON
 * into a MidTableMetaDataClearRule bean.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IMicConfigEntityService;
import kd.hrmp.hric.bussiness.domain.init.IBaseConfigDomainService;
import kd.hrmp.hric.bussiness.domain.init.IInitTaskDomainService;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.common.bean.MidTableMetaDataClearRule;
import kd.hrmp.hric.common.exception.KDHricException;

public class BaseConfigDomainServiceImpl implements IBaseConfigDomainService {
    private IMicConfigEntityService iMicConfigEntityService = ServiceFactory.getService(IMicConfigEntityService.class);

    private IInitTaskDomainService iInitTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);

    private static final String MIDDLE_TABLE_CLEAR_RULE = "middle.table.clear.rule";

    /**
     * 设置回滚选项取参数信息
     * @param taskId 任务id
     */
    @Override
    public boolean isCanRollbackSelect(long taskId) {
        // The task is loaded with implitemrel.entityobjscope so that entityobjscope.number can be
        // read. A blank entity code returns false before any config lookup.
        IInitTaskEntityService iInitTaskEntityService = ServiceFactory.getService(IInitTaskEntityService.class);
        DynamicObject task = iInitTaskEntityService.getTaskById("implitemrel.entityobjscope", taskId);
        DynamicObject implItemDyn = task.getDynamicObject("implitemrel");
        String entityCode = implItemDyn.getString("entityobjscope.number");
        if (HRStringUtils.isEmpty(entityCode)) {
            return false;
        }

        // 根据中间表entityCode获取配置类型
        DynamicObject micConfig = iMicConfigEntityService.getMicConfigByEntityCode("configtype", entityCode);
        String configType = micConfig.getString("configtype");

        String configValue = "";
        // Types A and B share the general key. Type C uses a key suffixed with the task's business
        // subarea; for subarea "s1" that key is rollback.selected.s1. Any other type leaves
        // configValue empty, so the method returns false.
        if (HRStringUtils.equals(configType, "A") || HRStringUtils.equals(configType, "B")) {
            configValue = BaseConfigServiceHelper.get("rollback.selected.general");
        } else if ((HRStringUtils.equals(configType, "C"))) {
            String bizsubarea = iInitTaskDomainService.getBizSubAreaByTaskId(taskId);
            configValue = BaseConfigServiceHelper.get("rollback.selected." + bizsubarea);
        }
        // Only text that Boolean.parseBoolean accepts as true counts. "TRUE" gives true, while
        // "yes" or "1" gives false.
        return HRStringUtils.isNotEmpty(configValue) && Boolean.parseBoolean(configValue);
    }

    @Override
    public String get(String number) {
        return BaseConfigServiceHelper.get(number);
    }

    @Override
    public MidTableMetaDataClearRule getMidTableDataClearRule() {
        MidTableMetaDataClearRule midTableMetaDataClearRule = new MidTableMetaDataClearRule();
        String ruleStr = this.get(MIDDLE_TABLE_CLEAR_RULE);
        // A missing setting yields a default-constructed rule rather than null. An empty string
        // still goes to the JSON cast.
        if (ruleStr == null) {
            return midTableMetaDataClearRule;
        }
        try {
            midTableMetaDataClearRule = HRJSONUtils.cast(ruleStr, MidTableMetaDataClearRule.class);
        } catch (Exception exception) {
            // Parse failures surface as KDHricException carrying only the original message; the
            // cause is not attached.
            throw new KDHricException(exception.getMessage());
        }
        return midTableMetaDataClearRule;
    }
}
