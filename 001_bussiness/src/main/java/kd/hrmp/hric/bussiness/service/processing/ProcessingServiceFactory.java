/*
 * Hands out one shared instance each of the single-task and the group progress service, created
 * when the class loads. The group service keeps its own TaskProcessingService instead of this one.
 */
package kd.hrmp.hric.bussiness.service.processing;

import kd.hrmp.hric.common.bean.param.TaskProcessParam;

/**
 * 处理进度服务工厂
 */
public class ProcessingServiceFactory {

    private static final IProcessingService<Long> PROCESSING_SERVICE = new TaskProcessingService();

    private static final IProcessingService<TaskProcessParam> GROUP_PROCESSING_SERVICE =
            new GroupTaskProcessingService();

    private ProcessingServiceFactory() {
    }

    /**
     * 任务的处理进度服务
     *
     * @return 按任务id(事务批次号)查询的服务
     */
    public static IProcessingService<Long> getProcessingService() {
        return PROCESSING_SERVICE;
    }

    /**
     * 组合任务的处理进度服务
     *
     * @return 按组合任务及其子任务查询的服务
     */
    public static IProcessingService<TaskProcessParam> getGroupProcessingService() {
        return GROUP_PROCESSING_SERVICE;
    }
}
