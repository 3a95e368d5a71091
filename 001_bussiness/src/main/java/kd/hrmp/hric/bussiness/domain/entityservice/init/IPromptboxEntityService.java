package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 自定义枚举服务接口
 */

public interface IPromptboxEntityService extends IBaseEntityService {

}
