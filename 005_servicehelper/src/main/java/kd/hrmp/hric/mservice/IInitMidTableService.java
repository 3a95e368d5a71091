package kd.hrmp.hric.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 缓存表服务（供其他应用及 OpenAPI 脚本调用）
 */
public interface IInitMidTableService {

    /**
     * 校验并写入缓存表数据（OpenAPI /v2/hric/<缓存表>/save 的脚本调用）
     *
     * @param planNumber 总计划编码
     * @param midTableNumber 缓存表编码
     * @param batchNumber 批次号，为空时自动生成
     * @param data 数据行（字段名 -> 值）
     * @param hricSourceSys 来源系统编码
     */
    void syncMidTableData(String planNumber, String midTableNumber, String batchNumber,
        List<Map<String, Object>> data, String hricSourceSys);

    /**
     * 按条件查询其他任务的缓存表数据（业务应用 RPC）
     *
     * @param fieldFilterMap 业务字段条件
     * @param initFieldFilterMap 初始化字段条件
     * @param execTaskId 执行任务 id
     * @param selectFieldSet 业务字段
     * @return 缓存表数据
     */
    DynamicObject[] getMidTblWithSpecifyParam(Map<String, Set<Object>> fieldFilterMap,
        Map<String, Set<Object>> initFieldFilterMap, Long execTaskId, Set<String> selectFieldSet);
}
