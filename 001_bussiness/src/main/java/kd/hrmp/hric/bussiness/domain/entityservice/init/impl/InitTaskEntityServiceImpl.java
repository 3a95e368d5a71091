/*
 * Looks up migration task records of hric_inittask by id, by parent task, or by filters the caller
 * builds, each through the inherited query helpers. Sub-tasks are found by matching the parent
 * field against one or more task ids. Only getTaskByIds and getSubTaskByParentIds turn an empty
 * result into a zero-length array; the other methods return whatever the helper gives.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;

public class InitTaskEntityServiceImpl extends AbstractBaseEntityService implements IInitTaskEntityService {

    public InitTaskEntityServiceImpl() {
        super("hric_inittask");
    }

    /**
     * 通过任务id查询迁移任务
     * @param selectProperties 指定字段
     * @param taskId 任务id
     * @return DynamicObject
     */
    @Override
    public DynamicObject getTaskById(String selectProperties , long taskId) {
        // Uses the inherited single-object query by primary key, with the caller choosing which
        // fields to load.
        return query(selectProperties, taskId);
    }

    @Override
    public DynamicObject[] getTaskByIds(List<Long> ids) {
        // The selected fields are fixed here: identity, task type, leader and owning plan.
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DynamicObject[] result = query("id,name,number,tasktype,taskleader,belongplan", qFilter.toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    /**
     * 通过任务id查询迁移子任务
     * @param selectProperties 指定字段
     * @param taskId 任务id
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] getSubTaskByParentId(String selectProperties, long taskId) {
        // Matches direct children only; grandchildren need another call with each child's id.
        QFilter qFilter = new QFilter("parent", QCP.equals, taskId);
        return query(selectProperties, qFilter.toArray());
    }

    @Override
    public DynamicObject[] getSubTaskByParentIds(Set<Long> parentIdSet) {
        QFilter qFilter = new QFilter("parent", QCP.in, parentIdSet);
        // haschildren is loaded so callers can decide whether to descend another level with the
        // returned ids.
        DynamicObject[] result = query("id,name,implitemrel,haschildren,parent", qFilter.toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    /**
     * 根据参数查询迁移任务
     * @param qFilterArr 过滤条件
     * @param selectField 指定字段
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] queryTaskWithSpecifyParam(QFilter[] qFilterArr, String selectField) {
        return query(selectField, qFilterArr);
    }
}
