/*
 * Holds a task id and an optional list of subtask ids. Because the constructor is private,
 * instances come only from the two static factories.
 */
package kd.hrmp.hric.common.bean.param;

import java.util.List;

/**
 * 任务处理-DTO
 *
 */
public class TaskProcessParam {

    private Long taskId;

    private List<Long> subTaskIdList;

    private TaskProcessParam() {
    }

    public static TaskProcessParam getInstance(long taskId) {
        TaskProcessParam taskProcessParam = new TaskProcessParam();
        taskProcessParam.taskId = taskId;
        return taskProcessParam;
    }

    /**
     * Delegates to the long overload, so a null taskId throws NullPointerException when it is
     * unboxed.
     */
    public static TaskProcessParam getInstance(Long taskId, List<Long> subTaskIdList) {
        TaskProcessParam taskProcessParam = getInstance(taskId);
        taskProcessParam.subTaskIdList = subTaskIdList;
        return taskProcessParam;
    }

    public Long getTaskId() {
        return taskId;
    }

    public List<Long> getSubTaskIdList() {
        return subTaskIdList;
    }
}
