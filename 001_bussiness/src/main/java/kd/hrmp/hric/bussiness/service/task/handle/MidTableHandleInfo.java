/*
 * Describes what a mid-table handle works on. This is either a single task and mid table,
 * optionally limited to chosen rows, or a combined task whose sub-task infos each carry their own
 * table. The public constructors cover these cases and all delegate to one private constructor.
 * Only the rollback mapping can be changed afterwards. Equality ignores the callback, rows, sub
 * tasks and operation, so two infos for the same task and table count as one target.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;

/**
 * 中间表处理信息: 处理哪个任务的哪张中间表, 处理完成后的回调, 以及组合任务的子任务
 */
public class MidTableHandleInfo {

    /**
     * 任务id; 组合任务为父任务id, 也是事务的批次号
     */
    private final long taskId;

    /**
     * 中间表编码; 组合任务为空
     */
    private final String midTableNumber;

    /**
     * 是否组合任务(子任务各自有中间表)
     */
    private final boolean combinedTask;

    /**
     * 处理完成后的回调
     */
    private final ExecTaskCallbackBo callbackBo;

    /**
     * 只处理这些中间表数据(为空时处理任务的全部可处理数据)
     */
    private final List<Long> dataIds;

    /**
     * 组合任务的子任务处理信息
     */
    private final List<MidTableHandleInfo> subTaskHandleInfos;

    /**
     * 指定的操作; 为空时由处理类决定
     */
    private final OperateEnum operate;

    /**
     * 组合任务回滚时: 子任务的业务实体编码与子任务id
     */
    private Map<String, Long> entityTaskIdMapping = Collections.emptyMap();

    /**
     * 组合任务中的一个子任务
     *
     * @param taskId 子任务id
     * @param midTableNumber 子任务的中间表
     * @param combinedTask 是否组合任务
     */
    public MidTableHandleInfo(long taskId, String midTableNumber, boolean combinedTask) {
        // Used for sub-task targets, with no callback, rows, sub tasks or operation.
        this(taskId, midTableNumber, combinedTask, null, null, null, null);
    }

    /**
     * 一个任务的中间表
     *
     * @param taskId 任务id
     * @param midTableNumber 中间表
     * @param callbackBo 处理完成后的回调
     */
    public MidTableHandleInfo(long taskId, String midTableNumber, ExecTaskCallbackBo callbackBo) {
        this(taskId, midTableNumber, false, callbackBo, null, null, null);
    }

    /**
     * 一个任务的中间表中选定的数据
     *
     * @param taskId 任务id
     * @param midTableNumber 中间表
     * @param callbackBo 处理完成后的回调
     * @param dataIds 中间表数据id
     */
    public MidTableHandleInfo(long taskId, String midTableNumber, ExecTaskCallbackBo callbackBo, List<Long> dataIds) {
        this(taskId, midTableNumber, false, callbackBo, dataIds, null, null);
    }

    /**
     * 组合任务: 各子任务的中间表作为一个事务处理
     *
     * @param taskId 父任务id(事务批次号)
     * @param callbackBo 处理完成后的回调
     * @param subTaskHandleInfos 子任务处理信息
     * @param operate 操作
     */
    public MidTableHandleInfo(long taskId, ExecTaskCallbackBo callbackBo, List<MidTableHandleInfo> subTaskHandleInfos,
                              OperateEnum operate) {
        // The mid table number is null and combinedTask is true, so the actual tables come from
        // the sub-task infos.
        this(taskId, null, true, callbackBo, null, subTaskHandleInfos, operate);
    }

    private MidTableHandleInfo(long taskId, String midTableNumber, boolean combinedTask,
                               ExecTaskCallbackBo callbackBo, List<Long> dataIds,
                               List<MidTableHandleInfo> subTaskHandleInfos, OperateEnum operate) {
        this.taskId = taskId;
        this.midTableNumber = midTableNumber;
        this.combinedTask = combinedTask;
        this.callbackBo = callbackBo;
        this.dataIds = dataIds;
        // Null sub tasks become an empty list, so callers can iterate without a null check.
        // dataIds is kept as given and may be null.
        this.subTaskHandleInfos = subTaskHandleInfos == null
                ? Collections.<MidTableHandleInfo>emptyList() : subTaskHandleInfos;
        this.operate = operate;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public boolean isCombinedTask() {
        return combinedTask;
    }

    public ExecTaskCallbackBo getCallbackBo() {
        return callbackBo;
    }

    public List<Long> getDataIds() {
        return dataIds;
    }

    public List<MidTableHandleInfo> getSubTaskHandleInfos() {
        return subTaskHandleInfos;
    }

    public OperateEnum getOperate() {
        return operate;
    }

    /**
     * Empty until setEntityTaskIdMapping is called with a non-null map.
     */
    public Map<String, Long> getEntityTaskIdMapping() {
        return entityTaskIdMapping;
    }

    /**
     * 设置组合任务回滚时子任务的业务实体与子任务id
     *
     * @param entityTaskIdMapping 业务实体编码 - 子任务id
     */
    public void setEntityTaskIdMapping(Map<String, Long> entityTaskIdMapping) {
        // Null is stored as an empty map, so the getter never returns null.
        this.entityTaskIdMapping = entityTaskIdMapping == null
                ? Collections.<String, Long>emptyMap() : entityTaskIdMapping;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MidTableHandleInfo)) {
            return false;
        }
        MidTableHandleInfo other = (MidTableHandleInfo) o;
        // Only the task id, table and combined flag are compared, matching hashCode.
        // RollbackInitDataHandle relies on this to skip a target that is already in its list.
        return taskId == other.taskId && combinedTask == other.combinedTask
                && Objects.equals(midTableNumber, other.midTableNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, midTableNumber, combinedTask);
    }

    @Override
    public String toString() {
        // Shows only the number of sub tasks, not their contents.
        return "MidTableHandleInfo{taskId=" + taskId + ", midTableNumber='" + midTableNumber + "', combinedTask="
                + combinedTask + ", subTasks=" + subTaskHandleInfos.size() + '}';
    }
}
