package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 初始化模板实体Service
 */
public interface IPlanTemplateEntityService extends IBaseEntityService {

    /**
     * 根据参数模板ID返回其下的业务领域、子领域列表
     * @param id 实施方案模板ID
     * @return 业务领域列表
     */
    Map<String, List<DynamicObject>> getBizAreaAndSubBizAreaListMap(long id);

    /**
     * 根据模板ID获取其对应的划分结构编码
     * @param id 模板ID
     * @return 模板对应的划分结构编码
     */
    DynamicObject getStructNumberById(long id);

}
