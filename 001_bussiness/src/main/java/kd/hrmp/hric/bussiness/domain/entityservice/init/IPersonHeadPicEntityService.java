package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IPersonHeadPicEntityService extends IBaseEntityService {

    /**
     * 获取失败和未执行人员头像信息集合
     *
     * @return DynamicObject[]
     */
    DynamicObject[] getFailAndWaitPersonHeadPicInfo();

    /**
     * 获取失败和未执行人员头像总数
     *
     * @return int
     */
    int getFailAndWaitPersonHeadPicInfoTotal();

    /**
     * 查询BOTP抵减中初始化的人员头像的数目
     *
     * @param batchNumber 批次号
     * @return int
     */
    int queryCountByBatchNumber(Long batchNumber);
}
