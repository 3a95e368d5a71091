/*
 * Mutable progress snapshot for a task. Counts and strings stay null and percent stays 0 until
 * set, and processing defaults to false.
 */
package kd.hrmp.hric.common.bean.vo;

import kd.hrmp.hric.common.OperateEnum;

/**
 * 任务处理进度
 */
public class TaskProcessingVO {

    /**
     * 处理的数据总数, 没有处理中的操作时为null
     */
    private Long totalCount;

    /**
     * 已处理的数据数
     */
    private Long finishCount;

    /**
     * 处理进度百分比(0-100)
     */
    private int percent;

    /**
     * 是否处理中
     */
    private boolean processing;

    /**
     * 源系统集成的执行结果状态
     */
    private String execResult;

    /**
     * 事务明细标签类型: isc_data_copy_trigger、isc_service_flow 或 transdetail
     */
    private String labelText;

    /**
     * 当前的中间表操作
     */
    private OperateEnum operateEnum;

    public TaskProcessingVO() {
    }

    public Long getTotalCount() {
        return totalCount;
    }

    /**
     * Leaving this null is how a snapshot shows that no operation is in progress.
     */
    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public Long getFinishCount() {
        return finishCount;
    }

    public void setFinishCount(Long finishCount) {
        this.finishCount = finishCount;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * No range check is made here, so the caller must keep the value within 0-100.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public String getExecResult() {
        return execResult;
    }

    public void setExecResult(String execResult) {
        this.execResult = execResult;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public OperateEnum getOperateEnum() {
        return operateEnum;
    }

    /**
     * Tells which middle-table operation the counts belong to.
     */
    public void setOperateEnum(OperateEnum operateEnum) {
        this.operateEnum = operateEnum;
    }
}
