/*
 * Reads initialization tasks and supports navigation and group validation over them. Three methods
 * share getInitTaskQFilters and one ordering, which keeps the first id, last id and id window
 * consistent with each other. Group validation looks up the validateservice of the task's item and
 * calls it with a map of sub-task entity numbers to task ids. That map is built from the sub-tasks
 * and kept in HricCacheUtils per parent task.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IDataRuleEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.domain.init.IInitTaskDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.implitem.GroupImplItemValiateServiceBo;
import kd.hrmp.hric.common.bean.vo.InitTaskIdCacheVO;
import kd.hrmp.hric.common.constants.InitTaskConstants;
import kd.hrmp.hric.common.util.HricCacheUtils;

public class InitTaskDomainServiceImpl implements IInitTaskDomainService {

    private IInitTaskEntityService iInitTaskEntityService =
        ServiceFactory.getService(IInitTaskEntityService.class);

    private IImplItemEntityService iImplItemEntityService =
        ServiceFactory.getService(IImplItemEntityService.class);

    private IDataRuleEntityService iDataRuleEntityService =
        ServiceFactory.getService(IDataRuleEntityService.class);


    /**
     * Returns the number of the sub-area of the task's implementation item, or "" when that item
     * has no sub-area.
     */
    @Override
    public String getBizSubAreaByTaskId(Long taskId) {
        DynamicObject task = iInitTaskEntityService.getTaskById(
            "implitemrel.bizsubarea", taskId);
        DynamicObject implItemDyn = task.getDynamicObject("implitemrel");
        return Optional.ofNullable(implItemDyn.getDynamicObject("bizsubarea"))
            .map(subAreaDyn -> subAreaDyn.getString("number")).orElse("");
    }

    /**
     * A missing, empty or whitespace-only validateservice returns an empty HrApiResponse.
     * Otherwise the trimmed service name is invoked with a single argument: the sub-task
     * entity-number map.
     */
    @Override
    public HrApiResponse<Map<String, Object>> invokeGroupImplItemBizValidate(Long taskId) {
        DynamicObject task = iInitTaskEntityService.getTaskById("implitemrel.id", taskId);
        DynamicObject implItemDy = iImplItemEntityService.queryOriginalOne(
            "validateservice", task.getDynamicObject("implitemrel").getLong("id"));
        Optional<String> validateServiceOptional =
            Optional.ofNullable(implItemDy).map(it -> it.getString("validateservice"))
                .map(HRStringUtils::trim).filter(HRStringUtils::isNotEmpty);
        if (validateServiceOptional.isPresent()) {
            GroupImplItemValiateServiceBo groupImplItemValiateServiceBo =
                new GroupImplItemValiateServiceBo(validateServiceOptional.get());
            // 从缓存中查询该任务下面子任务的所有数据
            return groupImplItemValiateServiceBo.invoke(new Object[] {getSonTaskEntityNumberMap(taskId)});
        }
        return new HrApiResponse<>();
    }

    @Override
    public DynamicObject[] getSubTaskByParentId(Long parentTaskId) {
        return iInitTaskEntityService.getSubTaskByParentId(
            "number,name,tasktype,taskstatus,pretask,taskleader,implitemrel,initformode,belongplan,parent",
            parentTaskId);
    }

    /**
     * Lists task ids in the shared order and returns the first id, the last id, and a window of up
     * to 100 ids before the current one, the current one, and up to 99 after it. With 250 tasks
     * and the current task at index 30, the window covers indexes 0–129. An unknown current id
     * gives indexOf -1, so the window is the first 99 ids. With no tasks, the first and last ids
     * are 0 and the window is empty.
     */
    @Override
    public InitTaskIdCacheVO getInitTaskIdCacheVO(Long currentTaskId) {
        DynamicObject[] initTaskDyns =
            iInitTaskEntityService.query("id", getInitTaskQFilters(),
                "listseq asc, tasktype asc, taskaccepttime desc");
        List<Long> initTaskIdList = Arrays.stream(initTaskDyns)
            .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        Long firstTaskId = initTaskIdList.isEmpty() ? 0L : initTaskIdList.get(0);
        Long lastTaskId = initTaskIdList.isEmpty() ? 0L : initTaskIdList.get(initTaskIdList.size() - 1);
        int flagIndex = initTaskIdList.indexOf(currentTaskId);
        int startIndex = flagIndex - 100;
        startIndex = startIndex >= 0 ? startIndex : 0;
        int endIndex = flagIndex + 100;
        endIndex = endIndex < initTaskIdList.size() ? endIndex : initTaskIdList.size();
        // subList returns a view backed by initTaskIdList rather than a separate list.
        List<Long> rangeTaskIdList = initTaskIdList.subList(startIndex, endIndex);
        return new InitTaskIdCacheVO(firstTaskId, lastTaskId, rangeTaskIdList);
    }

    @Override
    public Long getFirstInitTaskId() {
        // Returns 0L when no task matches the shared filters.
        DynamicObject firstInitTaskDyn = iInitTaskEntityService.queryOne("id",
            getInitTaskQFilters(), "listseq asc,tasktype asc,taskaccepttime desc");
        if (HRObjectUtils.isEmpty(firstInitTaskDyn)) {
            return 0L;
        }
        return firstInitTaskDyn.getLong("id");
    }

    @Override
    public Long getLastInitTaskId() {
        // 按相反顺序取第一条，即为最后一个任务
        DynamicObject lastInitTaskDyn = iInitTaskEntityService.queryOne("id",
                getInitTaskQFilters(), "listseq desc, tasktype desc, taskaccepttime asc");
        if (HRObjectUtils.isEmpty(lastInitTaskDyn)) {
            return 0L;
        }
        return lastInitTaskDyn.getLong("id");
    }

    @Override
    public Map<String, Long> getSonTaskEntityNumberMap(Long parentTaskId) {
        // The key is unique per parent task. On a miss, the sub-tasks are queried and the map is
        // stored; later calls with the same key return the cached map without querying.
        String batchCacheKey = "hric$subTaskInitBatchMap" + parentTaskId;
        Map resultMap = HricCacheUtils.get(batchCacheKey, Map.class);
        if (resultMap == null) {
            DynamicObject[] subTaskDyns = getSubTaskByParentId(parentTaskId);
            Map<String, Long> sonTaskValMap = Maps.newHashMapWithExpectedSize(subTaskDyns.length);
            Arrays.stream(subTaskDyns).forEach(sonTask -> {
                long taskId = sonTask.getLong("id");
                DynamicObject implItem = sonTask.getDynamicObject("implitemrel");
                DynamicObject entityObj = implItem.getDynamicObject("entityobjscope");
                // Keyed by entity number, so two sub-tasks with the same entity leave only the
                // later task id.
                sonTaskValMap.put(entityObj.getString("number"), taskId);
            });
            resultMap = sonTaskValMap;
            // 缓存
            HricCacheUtils.put(batchCacheKey, sonTaskValMap);
        }
        return resultMap;
    }

    @Override
    public DynamicObject[] getTaskWithSpecifyParam(Map<String, Set<Long>> fieldFilterMap, Set<String> selectFieldSet) {
        List<QFilter> qFilterList = Lists.newArrayList();
        // Each map entry becomes an "in" condition on that field. All conditions are passed
        // together as the filter array, and an empty map passes none.
        fieldFilterMap.entrySet().forEach(entry -> qFilterList.add(new QFilter(entry.getKey(), "in", entry.getValue())));
        String selectField = Joiner.on(",").join(selectFieldSet);
        return iInitTaskEntityService.queryTaskWithSpecifyParam(qFilterList.toArray(new QFilter[0]), selectField);
    }

    /**
     * Keeps top-level tasks (parent 0) whose type is not "A" and whose status is in STATUS_LIST,
     * plus the data rule filter for hric_inittask.
     */
    private QFilter[] getInitTaskQFilters() {
        QFilter sonTaskFilter = new QFilter("parent", "=", 0);
        QFilter taskTypeFilter = new QFilter("tasktype", "!=", "A");
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", InitTaskConstants.STATUS_LIST);
        QFilter dataRuleQFilter = iDataRuleEntityService.getDataRuleQFilter("hric_inittask");
        return new QFilter[] {sonTaskFilter, taskStatusFilter, taskTypeFilter, dataRuleQFilter};
    }
}
