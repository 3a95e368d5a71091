package kd.hrmp.hric.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 初始化任务服务（供其他应用调用）
 */
public interface IInitTaskService {

    // 树内无调用方：取领域服务为 RPC 提供的按条件查询
    /**
     * 按条件查询初始化任务
     *
     * @param fieldFilterMap 字段 -> 取值集合（in 条件）
     * @param selectFieldSet 查询字段
     * @return 任务数据
     */
    DynamicObject[] getTaskWithSpecifyParam(Map<String, Set<Long>> fieldFilterMap, Set<String> selectFieldSet);
}
