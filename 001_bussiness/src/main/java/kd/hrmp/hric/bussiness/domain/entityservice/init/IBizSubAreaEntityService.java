package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 业务子领域实体服务接口
 */
public interface IBizSubAreaEntityService extends IBaseEntityService {
}
