package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 源系统实体（pbss_sourcesys）服务数据访问类
 */
public interface ISourceSysEntityService extends IBaseEntityService {
}
