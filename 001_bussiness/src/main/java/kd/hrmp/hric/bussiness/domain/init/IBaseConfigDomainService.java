/*
 * Contract for reading configuration: a boolean per long sub-task id, a String per key, and a
 * MidTableMetaDataClearRule.
 */
package kd.hrmp.hric.bussiness.domain.init;

import kd.hrmp.hric.common.bean.MidTableMetaDataClearRule;

/**
 * 初始化模块基础参数配置
 */
public interface IBaseConfigDomainService {
    boolean isCanRollbackSelect(long sonTaskId); // 查询某个子任务的数据是否允许回滚

    String get(String key); // 获取配置参数

    MidTableMetaDataClearRule getMidTableDataClearRule();
}
