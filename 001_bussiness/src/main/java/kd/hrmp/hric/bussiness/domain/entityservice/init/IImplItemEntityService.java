package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IImplItemEntityService extends IBaseEntityService {


    /**
     * 查询所有启用状态的实施项目
     * @param order 排序字段
     * @return 启用状态的实施项目
     */
    DynamicObject[] queryAllEnableImplItem(String order);


    /**
     * 根据业务子领域查询实施项目
     * @param order 资料提交顺序字段, 结果集将根据该字段升序排序
     * @param bizSubAreaIds 业务子领域ID集合
     * @return bos数据类型对象
     */
    DynamicObject[] queryByBizSubArea(final String order, final Set<Long> bizSubAreaIds);

    /**
     * 根据实施项目ID集合列表批量查询实施项目基础数据列表
     *
     * @param order 提交顺序字段
     * @param idList 实施项目ID集合列表
     * @return 动态实体类型数组
     */
    DynamicObject[] queryImplItemsByIdList(final String order, final List<Long> idList);

    /**
     * 查询所有启用的公共类型的实施项目的基础数据
     *
     * @return 实施项目数据ID列表
     */
    List<Long> queryEnabledComImplItemIdList();

    /**
     * 根据实施项目id删除数据
     *
     * @param idArr 所要删除实施项目的id
     */
    void deleteByImplItemId(Object[] idArr);

}
