package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 获取实施方案服务接口
 */
public interface IPTplPlanEntityService extends IBaseEntityService {

    /**
     * 根据模板id查询方案
     * @param rootId 模板ID
     * @return 可用实施方案集合
     */
    List<DynamicObject> queryByRootId(Long rootId);

    /**
     * 根据模板id获取可用实施方案ID集合
     * @param rootIds 模板ID集合
     * @return 实施方案ID集合（可用）
     */
    List<Long> queryPlanTempIdByRootId(Set<Long> rootIds);

    @Override
    DynamicObject generateEmptyEntryDynamicObject(final String entryKey);

    @Override
    boolean isExists(QFilter filter);

    /**
     * 根据ID查询其结构编码
     * @param id 业务ID
     * @return 结构编码数据
     */
    DynamicObject queryStructNumberById(Long id);

    DynamicObject[] queryByStructNumber(String structNumber);
}
