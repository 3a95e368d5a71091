package kd.hrmp.hric.bussiness.domain.entityservice.init;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

/**
 * @Description 同步任务实体服务接口
 */
public interface IInitTaskEntityService extends IBaseEntityService {

    /**
     * 根据同步任务ID查询任务明细信息
     *
     * @param number 数据类型编码
     * @param id 同步任务ID
     * @return 明细信息
     */
    DynamicObject getTaskById(final String number, final long id);

    /**
     * 根据同步任务ID集合查询同步任务明细
     *
     * @param idList 同步任务ID集合
     * @return 同步任务信息集合
     */
    DynamicObject[] getTaskByIds(final List<Long> idList);

    /**
     * 根据父级同步任务查询子级任务列表
     *
     * @param number 数据类型编码
     * @param taskId 父级同步任务ID
     * @return 符合条件的子级任务列表
     */
    DynamicObject[] getSubTaskByParentId(final String number, final long taskId);

    /**
     * 根据父级同步任务ID集合批量查询子级元数据同步任务
     *
     * @param parentTaskIds 父级同步任务ID集合
     * @return 符合条件的子级同步任务集合
     */
    DynamicObject[] getSubTaskByParentIds(final Set<Long> parentTaskIds);

    /**
     * 根据过滤条件和指定返回参数查询任务信息表
     * @param filters 过滤条件
     * @param selectFields 指定参数
     * @return 符合条件的任务信息
     */
    DynamicObject[] queryTaskWithSpecifyParam(final QFilter[] filters, final String selectFields);

}
