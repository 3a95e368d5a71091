/*
 * Declares a lookup of one initialization parameter record by its number code, returning a single
 * object rather than an array.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IInitBizParamsEntityService extends IBaseEntityService {

    /**
     * 根据参数code返回初始化参数数据
     * @param number 初始化参数code
     * @return 初始化参数
     */
    DynamicObject queryByNumber(final String number);

}
