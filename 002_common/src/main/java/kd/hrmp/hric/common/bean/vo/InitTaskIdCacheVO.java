/*
 * Immutable holder for task paging: the ids of the first and last tasks plus the ids in a range
 * around the current task.
 */
package kd.hrmp.hric.common.bean.vo;

import java.util.List;

/**
 * 初始化任务翻页缓存: 第一个任务、最后一个任务及当前任务前后一段范围内的任务id
 */
public class InitTaskIdCacheVO {

    private final Long firstTaskId;

    private final Long lastTaskId;

    private final List<Long> rangeTaskIdList;

    /**
     * The final fields fix the references, but the range list is stored as passed, not copied.
     */
    public InitTaskIdCacheVO(Long firstTaskId, Long lastTaskId, List<Long> rangeTaskIdList) {
        this.firstTaskId = firstTaskId;
        this.lastTaskId = lastTaskId;
        this.rangeTaskIdList = rangeTaskIdList;
    }

    public Long getFirstTaskId() {
        return firstTaskId;
    }

    public Long getLastTaskId() {
        return lastTaskId;
    }

    public List<Long> getRangeTaskIdList() {
        return rangeTaskIdList;
    }
}
