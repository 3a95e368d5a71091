/*
 * Declares bulk removal of error-log entry details, selected by a list of entity entry ids rather
 * than one id at a time.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IDataClearLogEntryEntityService extends IBaseEntityService {

    /**
     * 根据实体明细ID删除所有的错误日志实体明细数据
     * @param dataClearEntryIdList 实体明细ID集合列表
     */
    void deleteByDataClearEntryIdList(List<Long> dataClearEntryIdList);

}
