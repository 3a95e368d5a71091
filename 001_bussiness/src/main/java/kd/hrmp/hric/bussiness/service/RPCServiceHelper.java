/*
 * Fetches the current user's data-rule filter for the migration plan entity hric_initplan, through
 * the IDataRuleEntityService obtained from ServiceFactory.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IDataRuleEntityService;

/**
 * 远程服务调用服务类
 */
public class RPCServiceHelper {

    private static final String ENTITY_INIT_PLAN = "hric_initplan";

    /**
     * 当前用户对迁移计划的数据规则（调用 HR 通用服务 IHRCSDataPermissionService.getDataRule）
     *
     * @return 数据规则过滤条件，没有数据规则时为 null；调用失败时抛出异常
     */
    public static QFilter getInitPlanDataRuleQFilter() {
        // Delegates directly to the service, so any exception it throws reaches the caller
        // unchanged.
        return ServiceFactory.getService(IDataRuleEntityService.class).getDataRuleQFilter(ENTITY_INIT_PLAN);
    }
}
