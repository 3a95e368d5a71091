/*
 * Carries the state used when building tasks from one template entry row: the plan, the entry row,
 * a data-verify flag, the preceding and initial task objects, the current date and user, a queue
 * of ids and a list of task numbers. The fields are plain holders with no checks. The constructor
 * and setters keep the passed references, so the queue and the list are shared with the caller.
 */
package kd.hrmp.hric.common.bean.bo;

import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 转换模板子手动前任务&子任务方法所需实体类
 *
 */
public class StructTaskBo {

    private DynamicObject plan;

    private DynamicObject entryRow;

    /**
     * Because this is a primitive boolean, the no-argument constructor leaves it false.
     */
    private boolean dataVerify;

    private DynamicObject preTask;

    private DynamicObject initTask;

    private Date currDate;

    private Long currUser;

    /**
     * Shared with the caller, so ids polled through this object are also gone from the caller's
     * queue.
     */
    private Queue<Long> idQueue;

    /**
     * The list instance belongs to the caller, so numbers added through getTaskNumbers are visible
     * to it.
     */
    private List<String> taskNumbers;

    public StructTaskBo() {
    }

    public StructTaskBo(DynamicObject plan, DynamicObject entryRow, boolean dataVerify,
                        DynamicObject preTask, DynamicObject initTask, Date currDate,
                        Long currUser, Queue<Long> idQueue, Set<Long> implItemIdSet, List<String> taskNumbers) {
        this.plan = plan;
        this.entryRow = entryRow;
        this.dataVerify = dataVerify;
        this.preTask = preTask;
        this.initTask = initTask;
        this.currDate = currDate;
        this.currUser = currUser;
        this.idQueue = idQueue;
        this.taskNumbers = taskNumbers;
    }

    public DynamicObject getPlan() {
        return plan;
    }

    public void setPlan(DynamicObject plan) {
        this.plan = plan;
    }

    public DynamicObject getEntryRow() {
        return entryRow;
    }

    public void setEntryRow(DynamicObject entryRow) {
        this.entryRow = entryRow;
    }

    public boolean isDataVerify() {
        return dataVerify;
    }

    public void setDataVerify(boolean dataVerify) {
        this.dataVerify = dataVerify;
    }

    public DynamicObject getPreTask() {
        return preTask;
    }

    public void setPreTask(DynamicObject preTask) {
        this.preTask = preTask;
    }

    public DynamicObject getInitTask() {
        return initTask;
    }

    public void setInitTask(DynamicObject initTask) {
        this.initTask = initTask;
    }

    public Date getCurrDate() {
        return currDate;
    }

    public void setCurrDate(Date currDate) {
        this.currDate = currDate;
    }

    public Long getCurrUser() {
        return currUser;
    }

    public void setCurrUser(Long currUser) {
        this.currUser = currUser;
    }

    public Queue<Long> getIdQueue() {
        return idQueue;
    }

    public void setIdQueue(Queue<Long> idQueue) {
        this.idQueue = idQueue;
    }

    public List<String> getTaskNumbers() {
        return taskNumbers;
    }

    public void setTaskNumbers(List<String> taskNumbers) {
        this.taskNumbers = taskNumbers;
    }
}
