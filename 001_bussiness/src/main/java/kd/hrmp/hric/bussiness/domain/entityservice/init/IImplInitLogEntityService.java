/*
 * Declares a query for implementation-item execution records, filtered both by a plan passed as a
 * whole dynamic object and by a list of item ids.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IImplInitLogEntityService extends IBaseEntityService {

    /**
     * 根据实施方案和实施项目ID查询实施项目执行信息
     * @param plan 实施方案信息
     * @param implItemIdList 实施项目ID集合列表
     * @return 实施项目执行信息
     */
    DynamicObject[] getImplLogByPlanAndImplIdList(DynamicObject plan, List<Long> implItemIdList);

}
