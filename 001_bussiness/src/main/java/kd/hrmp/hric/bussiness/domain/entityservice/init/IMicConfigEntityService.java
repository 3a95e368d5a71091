package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * mic微服务配置一对多实体服务
 */

public interface IMicConfigEntityService extends IBaseEntityService {
    /**
     * 根据微服务编码查询表格一对多服务配置项
     *
     * @param entityCode 实体编码
     * @param appId      appId
     * @return 服务配置项
     */
    DynamicObject getMicConfigByEntityCode(String entityCode, String appId);
}
