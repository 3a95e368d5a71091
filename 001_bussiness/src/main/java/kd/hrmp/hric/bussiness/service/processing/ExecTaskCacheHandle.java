package kd.hrmp.hric.bussiness.service.processing;

/**
 * 事务结束后的处理结果: 结束的子事务成功处理的数据数, 是否父事务(整批结束), 批次号
 */
public class ExecTaskCacheHandle {

    /**
     * 结束的子事务处理的数据数; 父事务结束时为空
     */
    private final Long successCount;

    /**
     * 结束的是否父事务; 为空表示父事务尚未结束(还有子事务在执行)
     */
    private final Boolean parentTask;

    /**
     * 批次号(任务id)
     */
    private final Long batchNumber;

    /**
     * 没有事务结束
     */
    public ExecTaskCacheHandle() {
        this(null, null, null);
    }

    /**
     * 有事务结束
     *
     * @param successCount 结束的子事务处理的数据数, 父事务为空
     * @param parentTask 结束的是否父事务
     * @param batchNumber 批次号
     */
    public ExecTaskCacheHandle(Long successCount, Boolean parentTask, Long batchNumber) {
        this.successCount = successCount;
        this.parentTask = parentTask;
        this.batchNumber = batchNumber;
    }

    public Long getSuccessCount() {
        return successCount;
    }

    public Boolean getParentTask() {
        return parentTask;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    /**
     * 整批事务(父事务)是否已结束
     *
     * @return 父事务已结束时为 true
     */
    public boolean isParentFinished() {
        return Boolean.TRUE.equals(parentTask);
    }
}
