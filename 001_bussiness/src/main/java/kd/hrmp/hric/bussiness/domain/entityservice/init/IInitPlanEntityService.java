package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * 初始化方案实体Service
 */
public interface IInitPlanEntityService extends IBaseEntityService {

    /**
     * 根据实施计划查出所有勾选实施项的实施方案
     *
     * @param structNumber 划分结构编码
     * @return 有勾选实施项的实施方案集合
     */
    DynamicObject[] getImplItemPlanByStructNumber(String structNumber);

    /**
     * 根据实施方案编码查询实施方案
     *
     * @param nums 实施方案编码
     * @return 实施方案
     */
    DynamicObject[] getPlanInfoByNumbers(Set<String> nums);

    /**
     * 按划分编码查询实施方案
     *
     * @param structNumber 划分结构编码
     * @return 实施方案集合
     */
    DynamicObject[] getByStructNumber(String structNumber);

    /**
     * 按编码查询实施方案
     *
     * @param number       实施方案编码
     * @param structNumber 实施计划编码
     * @return 实施方案集合
     */
    DynamicObject[] getByNumber(String number, String structNumber);

    /**
     * 判断实施计划中是否已经存在启用状态的实施方案包
     *
     * @param structNumber 方案计划编号-结构编号
     * @return 是否存在
     */
    boolean isExistMasterPlan(String structNumber);

    /**
     * 判断实施计划中是否已经存在未启用状态的实施方案
     *
     * @param structNumber 方案计划编号-结构编号
     * @return 是否存在
     */
    boolean isExistUnConfig(String structNumber);
}
