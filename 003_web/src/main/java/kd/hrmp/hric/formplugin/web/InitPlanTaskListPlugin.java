/*
 * Limits the list to the task ids passed in hric_inittask and runs the initfinishbtn operation in
 * two steps. After the operation it loads the selected tasks and opens the confirmation through
 * formShowParameter("task") once the inherited checks pass. When that dialog closes with data, it
 * loads the selection again, builds the log text and runs the inherited completion handler through
 * setTaskLock. initTaskDycs, logStr and opType are fields shared with the superclass, and both
 * steps refill initTaskDycs from the rows selected at that moment.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;

/**
 * 计划看板的任务清单(hric_initpretask): 只列出计划及其下级计划的任务(自定义参数hric_inittask), 所选任务的初始化完成
 */
public class InitPlanTaskListPlugin extends BosUserF7AndInitFinishPlugin {

    /**
     * 按自定义参数中的任务id过滤
     *
     * @param event 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // Inherited filters are kept, and the task-id restriction is added on top of them.
        super.setFilter(event);
        List<Object> taskIds = getView().getFormShowParameter().getCustomParam("hric_inittask");
        // The list from the parameter is used as given, so only those tasks are shown.
        event.getQFilters().add(new QFilter("id", "in", taskIds));
    }

    /**
     * 初始化完成: 校验所选任务后弹出任务初始化完成确认
     *
     * @param args 操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (HRStringUtils.equals(args.getOperateKey(), "initfinishbtn")) {
            // This must run before the checks, because they read initTaskDycs; the && chain stops
            // at the first check that fails.
            getInitTasks();
            if (checkPreTaskInitFinishStatusIsCompleted() && checkTaskInitFinishStatusIsCompleted()
                && checkTaskStatus()) {
                formShowParameter("task");
            }
        }
    }

    /**
     * 确认后执行所选任务的初始化完成
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the confirmation closed without confirming, so nothing runs.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "hric_initfinishopconf")
            && null != closedCallBackEvent.getReturnData()) {
            // The confirmation arrives in a separate event, so the tasks are reloaded from the
            // current selection.
            getInitTasks();
            recordTaskLogStr();
            // opType is set before the handler runs, matching the "task" value used to open the
            // confirmation.
            this.opType = "task";
            InitTaskServiceHelper.setTaskLock(initTaskDycs, HRICErrorEnum.PLAN_OR_TASK_ERROR,
                () -> this.initTaskCompleteHandle());
        }
    }

    private void getInitTasks() {
        // Primary keys are cast to Long, so every selected row must have a Long key.
        List<Long> taskIds = getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue())
            .collect(Collectors.toList());
        this.initTaskDycs = InitTaskServiceHelper.getTaskList(taskIds);
    }

    private void recordTaskLogStr() {
        StringBuilder builder = new StringBuilder();
        // Each name is followed by a comma, so two tasks A and B give "A,B,".
        Arrays.stream(initTaskDycs).forEach(task -> {
            builder.append(task.getLocaleString("name").getLocaleValue());
            builder.append(",");
        });
        logStr = builder.toString();
    }
}
