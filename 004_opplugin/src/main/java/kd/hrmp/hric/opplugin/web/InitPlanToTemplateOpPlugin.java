/*
 * Turns each plan record of a save-as-template operation into a migration plan template inside the
 * operation's transaction. The domain service converts each record, and the plugin then logs that
 * record's structure code and template number.
 */
package kd.hrmp.hric.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IPlanTemplateDomainService;

/**
 * 计划保存为模板(hric_ptplbase_to)的保存操作插件: 校验通过后把结构码对应的计划树保存为迁移方案模板
 */
public class InitPlanToTemplateOpPlugin extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(InitPlanToTemplateOpPlugin.class);

    /**
     * Fetched once when the plugin is created and reused for every record of the operation.
     */
    private final IPlanTemplateDomainService planTemplateDomainService =
            ServiceFactory.getService(IPlanTemplateDomainService.class);

    /**
     * 保存为模板
     *
     * @param e 事务开始参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Records are converted one at a time in array order, so an exception thrown for one
        // record stops the loop before the later records.
        for (DynamicObject toTemplateDyn : e.getDataEntities()) {
            planTemplateDomainService.planTransToTemplate(toTemplateDyn);
            LOG.info("[HRIC] Init plan {} saved as template {}", toTemplateDyn.getString("structnumber"),
                    toTemplateDyn.getString("number"));
        }
    }
}
