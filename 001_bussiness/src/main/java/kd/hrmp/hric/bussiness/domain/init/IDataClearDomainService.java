/*
 * Contract that clears by one DynamicObject rule, by a list of Long item ids, or through a
 * no-argument call, and returns a strategy String per item id.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 初始化数据清理操作类
 */
public interface IDataClearDomainService {
    void clear(DynamicObject rule);

    void clear(List<Long> itemIds);

    void clearAll();

    String getDataClearStrategy(Long itemId);

    void clearStrategyCache();

    void deleteDataClearLog(DynamicObject preLog);

    String getSchTxtDesc();
}
