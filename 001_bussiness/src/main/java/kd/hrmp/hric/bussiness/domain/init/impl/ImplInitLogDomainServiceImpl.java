/*
 * Records which implementation items an initialisation task and its subtasks have run, keeping one
 * log row per item within the task's plan. The first step loads the subtasks and collects each
 * task's item id. Log rows that already exist get a fresh date and the current user. Rows are
 * created only for items that have no log yet. buildInitLog creates the new rows, and
 * saveInitItemLog saves them.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplInitLogEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.domain.init.IImplInitLogDomainService;

public class ImplInitLogDomainServiceImpl implements IImplInitLogDomainService {
    IInitTaskEntityService iInitTaskEntityService = ServiceFactory.getService(IInitTaskEntityService.class);
    IImplInitLogEntityService iImplInitLogEntityService = ServiceFactory.getService(IImplInitLogEntityService.class);

    @Override
    public void saveInitItemLog(DynamicObject task) {
        DynamicObject[] subTasks = iInitTaskEntityService
            .getSubTaskByParentId("implitemrel,belongplan", task.getLong("id"));
        // The subtasks are collected into a list so the parent task can be added and handled
        // exactly like its subtasks. Each task in the list needs a non-null implitemrel, and new
        // rows also need a belongplan.
        List<DynamicObject> taskList = Arrays.stream(subTasks).collect(Collectors.toList());
        taskList.add(task);
        List<Long> implIdList = taskList.stream()
            .map(it -> it.getDynamicObject("implitemrel").getLong("id"))
            .collect(Collectors.toList());
        // 根据初始化方案 + 初始化实施项 过滤出已经存在的
        DynamicObject[] implLogs = iImplInitLogEntityService.getImplLogByPlanAndImplIdList(task, implIdList);
        // 更新初始化人员 和 初始化日期
        Arrays.stream(implLogs).forEach(it -> {
            // Existing rows are restamped with the current time and user before being saved below.
            it.set("initdate", new Date());
            it.set("userfield", UserServiceHelper.getCurrentUserId());
        });
        // When some logs exist, they are saved and only the items without a log get new rows. For
        // example, items {10,11,12} with an existing log for 10 produce new rows for 11 and 12.
        if (HRArrayUtils.isNotEmpty(implLogs)) {
            iImplInitLogEntityService.save(implLogs);
            // 实施项映射
            Map<Long, Long> implLogMap = Arrays.stream(implLogs)
                .map(it -> it.getDynamicObject("initimplid").getLong("id"))
                .distinct()
                .collect(Collectors.toMap(it -> it, it -> it));
            List<DynamicObject> subTaskList = taskList.stream()
                .filter(it -> !implLogMap.containsKey(it.getDynamicObject("implitemrel").getLong("id")))
                .collect(Collectors.toList());
            // Every task's item is already logged, so no new rows are created.
            if (CollectionUtils.isEmpty(subTaskList)) {
                return;
            }
            List<DynamicObject> implInitLogList = buildInitLog(subTaskList);
            iImplInitLogEntityService.save(implInitLogList.toArray(new DynamicObject[implInitLogList.size()]));
        } else {
            // No log exists for any of these items, so a row is built for every task, parent
            // included.
            List<DynamicObject> implInitLogList = buildInitLog(taskList);
            iImplInitLogEntityService.save(implInitLogList.toArray(new DynamicObject[implInitLogList.size()]));
        }
    }

    /**
     * Builds unsaved hric_initimpllog rows, one per task, taking the item id from implitemrel and
     * the plan id from belongplan. The caller must save the returned rows.
     */
    private List<DynamicObject> buildInitLog(List<DynamicObject> subTaskList) {
        List<DynamicObject> implInitLogList = new ArrayList<>(subTaskList.size());
        subTaskList.forEach(it -> {
            DynamicObject initImplLog = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_initimpllog"));
            initImplLog.set("initimplid", it.getDynamicObject("implitemrel").getLong("id"));
            initImplLog.set("initdate", new Date());
            initImplLog.set("initplanid", it.getDynamicObject("belongplan").getLong("id"));
            initImplLog.set("userfield", UserServiceHelper.getCurrentUserId());
            implInitLogList.add(initImplLog);
        });
        return implInitLogList;
    }
}
