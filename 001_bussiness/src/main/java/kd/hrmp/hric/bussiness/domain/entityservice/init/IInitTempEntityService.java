package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 初始化模板实体Service
 */
public interface IInitTempEntityService extends IBaseEntityService {

    /**
     * 根据id查询初始化模板
     *
     * @param entityNumber 实体编码
     * @param idList id列表
     * @return 符合条件的初始化模板
     */
    List<DynamicObject> queryByIds(String entityNumber, Set<Long> idList);

    /**
     * 改变初始化模板数据发布状态
     *
     * @param initTemps 初始化模板数据
     * @param status true-发布, false-取消发布
     */
    void batchChangeTempPublishStatus(List<DynamicObject> initTemps, boolean status);

    /**
     * 获取所有的模板基础信息
     *
     * @return 模板基础信息列表
     */
    List<DynamicObject> getAllTemplateJudgeInfo();

    /**
     * 根据过滤条件获取指定的模板
     * @param qFilters 模板查询过滤条件
     * @return 符合条件的模板编码集
     */
    List<String> getMidTableNumberListByQFilter(QFilter[] qFilters);

    /**
     * 根据中间表的过滤编码获取中间表的实体编码
     * @param midTableNumberSet 中间表编码集合
     * @return 中间表过滤编码与实体编码的映射集
     */
    Map<String, String> getMidTableNumberEntityNumberMap(Set<String> midTableNumberSet);
}
