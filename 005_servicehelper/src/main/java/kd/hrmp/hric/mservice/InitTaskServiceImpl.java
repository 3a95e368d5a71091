/*
 * Queries init tasks for other services. The filter map from field to id set and the fields to
 * select are passed unchanged to the init task domain service, and its records are returned.
 */
package kd.hrmp.hric.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IInitTaskDomainService;

/**
 * 初始化任务服务实现：转交初始化任务领域服务
 */
public class InitTaskServiceImpl implements IInitTaskService {

    private final IInitTaskDomainService initTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);

    @Override
    public DynamicObject[] getTaskWithSpecifyParam(Map<String, Set<Long>> fieldFilterMap, Set<String> selectFieldSet) {
        return initTaskDomainService.getTaskWithSpecifyParam(fieldFilterMap, selectFieldSet);
    }
}
