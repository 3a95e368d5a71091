/*
 * Contract with one no-argument method returning a DynamicObject array.
 */
package kd.hrmp.hric.bussiness.domain.init;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据修复操作类
 */
public interface IDataFixSceneDomainService {

    DynamicObject[] queryAllScene();
}
