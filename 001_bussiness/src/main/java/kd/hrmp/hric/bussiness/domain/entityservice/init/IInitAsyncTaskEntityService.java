/*
 * Declares a read that returns the latest task parameters for each entity as a map from string to
 * string.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.Map;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IInitAsyncTaskEntityService extends IBaseEntityService {

    /**
     * 返回最新实体对应的同步任务
     * @return 实体与其对应的同步任务映射
     */
    Map<String, String> queryEntityLastestParams();

}
