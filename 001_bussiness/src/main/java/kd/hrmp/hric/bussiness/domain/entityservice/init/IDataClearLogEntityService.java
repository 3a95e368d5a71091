/*
 * Declares how data-clear log records are handled: they are deleted by the ids of error-log entry
 * details and read back by the id of a data-clear run.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * The query takes a primitive long, so a null data-clear id cannot be passed.
 */
public interface IDataClearLogEntityService extends IBaseEntityService {

    /**
     * 根据错误日志实体明细的ID集合删除所有的日志数据
     *
     * @param entryEntityIdList 错误日志实体明细的ID集合列表
     */
    void deleteLogByEntryEntityIdList(List<Long> entryEntityIdList);

    /**
     * 根据数据清理ID查询日志表的数据
     * @param dataClearId 数据清理ID
     * @return 日志表的数据列表
     */
    DynamicObject[] queryByDataClearId(final long dataClearId);

}
