package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 附件初始化错误信息实体类服务接口
 */
public interface IAnnexErrorDataEntityService extends IBaseEntityService {
}
