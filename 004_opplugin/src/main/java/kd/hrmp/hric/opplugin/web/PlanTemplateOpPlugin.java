/*
 * Keeps the migration plan template tree in step with its template record inside the operation
 * transaction. On save it reads the tree that the form serialized into the operation option under
 * ENTITY_PLAN_NAME, decodes it from Base64 into a list of plan nodes, and hands the list to the
 * plan template domain service. On delete it passes the ids of the deleted records to the
 * plan-node domain service, which removes the trees under them. Other operation keys do nothing.
 */
package kd.hrmp.hric.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IPTplPlanDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPlanTemplateDomainService;
import kd.hrmp.hric.common.constants.PlanTemplateConstants;

/**
 * 迁移方案模板（hric_ptplbase）保存、删除操作插件: 保存时保存页面树上的迁移方案模板（操作参数 hric_ptplplan），
 * 删除时删除模板下的迁移方案模板树
 */
public class PlanTemplateOpPlugin extends HRDataBaseOp implements PlanTemplateConstants {

    private static final Log LOG = LogFactory.getLog(PlanTemplateOpPlugin.class);

    /**
     * 保存: 保存页面树上的数据; 删除: 按模板id删除模板树
     *
     * @param e 事务内事件参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (HRStringUtils.equals(e.getOperationKey(), "save")) {
            String planTempInfoCache = getOption().getVariableValue(ENTITY_PLAN_NAME);
            // If the option holds no serialized tree, there is nothing to save, so the save goes
            // on without touching the plan nodes.
            if (HRStringUtils.isEmpty(planTempInfoCache)) {
                return;
            }
            List<DynamicObject> planTempList = SerializationUtils.deSerializeFromBase64(planTempInfoCache);
            IPlanTemplateDomainService planTemplateDomainService = ServiceFactory.getService(IPlanTemplateDomainService.class);
            planTemplateDomainService.savePlanTemp(planTempList);
            LOG.info("[HRIC] Plan template saved with {} plan nodes", planTempList.size());
        } else if (HRStringUtils.equals(e.getOperationKey(), "delete")) {
            // The ids are collected into a set, so a duplicated record is sent only once.
            Set<Long> rootIdSet = Arrays.stream(e.getDataEntities()).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            IPTplPlanDomainService pTplPlanDomainService = ServiceFactory.getService(IPTplPlanDomainService.class);
            pTplPlanDomainService.deletePlanTemp(rootIdSet);
        }
    }
}
