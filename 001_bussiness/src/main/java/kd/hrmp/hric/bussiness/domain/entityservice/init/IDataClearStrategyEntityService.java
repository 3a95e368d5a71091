/*
 * Declares a lookup of one data-clear strategy record by its id, which is a boxed Long that the
 * signature lets be null.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IDataClearStrategyEntityService extends IBaseEntityService {

    /**
     * 根据ID获取数据清理策略数据
     * @param id 数据清理策略数据ID
     * @return 数据清理策略数据
     */
    DynamicObject queryById(final Long id);

}
