package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 劳动合同附件初始化实体服务接口
 */
public interface IContractAnnexEntityService extends IBaseEntityService {

    /**
     * 根据批次号查询合同数量
     *
     * @param batchNumber 批次号
     * @return 合同数量
     */
    int queryCountByBatchNumber(Long batchNumber);

    /**
     * 获取失败和未执行劳动合同信息
     *
     * @return 劳动合同信息集合
     */
    DynamicObject[] getFailAndWaitContractInfo();

    /**
     * 获取失败和未执行劳动合同总数
     *
     * @return 劳动合同总数
     */
    int getFailAndWaitContractInfoTotal();
}
