/*
 * Contract with one void method that accepts a single DynamicObject record.
 */
package kd.hrmp.hric.bussiness.domain.init;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 实施事项日志操作类
 */
public interface IImplInitLogDomainService {
    void saveInitItemLog(DynamicObject itemLog);
}
