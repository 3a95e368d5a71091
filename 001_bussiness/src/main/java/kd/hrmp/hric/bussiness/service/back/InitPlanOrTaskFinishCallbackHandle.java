/*
 * Callback that marks a task's initialization as finished, then lets the plan logic re-evaluate
 * the owning plan. It loads the task from the taskId parameter, sets initfinish to A, saves the
 * task and passes it to InitPlanServiceHelper.
 */
package kd.hrmp.hric.bussiness.service.back;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.util.ConvertUtils;

/**
 * 计划/任务初始化完成的回调(exectask.callback.class.initplanortaskfinish): 中间表数据更新为已完成后,
 * 任务标记为已初始化完成, 所属计划的任务都完成时计划也标记为已初始化完成
 */
public class InitPlanOrTaskFinishCallbackHandle extends AbstractCallbackHandle {

    private static final Log LOG = LogFactory.getLog(InitPlanOrTaskFinishCallbackHandle.class);

    /**
     * 标记任务初始化完成
     *
     * @param callbackBo 回调参数: taskId, taskName
     */
    @Override
    public void callback(ExecTaskCallbackBo callbackBo) {
        DynamicObject task = InitTaskServiceHelper.getTask(ConvertUtils.toLong(callbackBo.getBasicParam().get("taskId")));
        LOG.info("[HRIC] callback {}: init finish of task {}", callbackBo.getNumber(), task.getString("number"));
        task.set("initfinish", "A");
        // The task is saved before the plan update runs, and the plan update receives it as a
        // one-element list.
        InitTaskServiceHelper.updateTaskInfo(new DynamicObject[]{task});
        InitPlanServiceHelper.updateCurrTaskBelongPlanFinishStatus(Collections.singletonList(task));
    }
}
