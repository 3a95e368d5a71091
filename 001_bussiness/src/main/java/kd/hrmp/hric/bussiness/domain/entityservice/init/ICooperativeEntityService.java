package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 协作数据实体服务接口
 */
public interface ICooperativeEntityService extends IBaseEntityService {
}
