/*
 * Handles the callback that arrives after returned middle-table data has been synchronized. The
 * task named by taskId in the basic parameters is always reset through updateTaskNegative. For the
 * nopass operation the handler also writes a verification log, reopens the first predecessor task
 * and queues one to-do message. Task rows come from InitTaskServiceHelper; messages are built by
 * buildInfo and saved through MessageSendServiceHelper.
 */
package kd.hrmp.hric.bussiness.service.back;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.MessageSendServiceHelper;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.util.ConvertUtils;

/**
 * 任务撤回/核实不通过的回调(exectask.callback.class.taskwithdraw): 中间表数据退回同步成功后, 任务回到处理中;
 * 核实不通过时记核实日志, 前置任务回到处理中并通知其负责人
 */
public class TaskWithdrawCallbackHandle extends AbstractCallbackHandle {

    private static final Log LOG = LogFactory.getLog(TaskWithdrawCallbackHandle.class);

    /**
     * 撤回任务
     *
     * @param callbackBo 回调参数: op(withdraw/nopass), oldOp, taskId, isPass, userId; 其他参数 remake
     */
    @Override
    public void callback(ExecTaskCallbackBo callbackBo) {
        Map<String, Object> param = callbackBo.getBasicParam();
        String op = (String) param.get("op");
        DynamicObject task = InitTaskServiceHelper.getTask(ConvertUtils.toLong(param.get("taskId")));
        LOG.info("[HRIC] callback {}: task {} {}", callbackBo.getNumber(), task.getString("number"), op);
        // This runs for every op before the nopass check, so a withdraw callback ends with only
        // this reset.
        InitTaskServiceHelper.updateTaskNegative(task, null);
        if (!HRStringUtils.equals("nopass", op)) {
            return;
        }
        // The verification log is written only when isPass is non-empty and the other parameters
        // carry a remake entry; otherwise the predecessor is still reopened below, without a log.
        if (HRStringUtils.isNotEmpty((String) param.get("isPass")) && null != callbackBo.getOtherParam().get("remake")) {
            saveVerifyLog(callbackBo);
        }
        List<InitMessageInfo> infoList = new ArrayList<>();
        // Only the first entry of the pretask collection is looked up and reopened.
        DynamicObject preTask = InitTaskServiceHelper.getTask(task.getDynamicObjectCollection("pretask").get(0)
                .getDynamicObject("fbasedataid").getLong("id"));
        if (null != preTask) {
            InitTaskServiceHelper.updateTaskNegative(preTask, preTask.getDynamicObject("implitemrel").getLong("id"));
            // When the earlier operation was withdraw, the message is built for the current task;
            // otherwise it is built for the predecessor.
            infoList.add(buildInfo(HRStringUtils.equals((String) param.get("oldOp"), "withdraw") ? task : preTask));
        }
        // If the predecessor is not found, the list stays empty and is still passed on.
        MessageSendServiceHelper.saveMessage(infoList);
    }

    /**
     * 待办任务通知: 核实任务回到等待中, 执行任务因核实不通过回到处理中
     */
    private InitMessageInfo buildInfo(DynamicObject preTask) {
        // The task is loaded again by id, and that copy feeds the type check and the message; the
        // name in the text still comes from the object passed in.
        DynamicObject result = InitTaskServiceHelper.getTask(preTask.getLong("id"));
        String content = HRStringUtils.equals(result.getString("tasktype"), "C")
                ? ResManager.loadKDString("您负责的%s状态已更新为等待中，请等待", "TaskWithdrawCallbackHandle_0",
                "hrmp-hric-business", new Object[0])
                : ResManager.loadKDString("您负责的%s因数据验证不通过，状态已更新为处理中，请前去处理",
                "TaskWithdrawCallbackHandle_1", "hrmp-hric-business", new Object[0]);
        return MessageSendServiceHelper.buildTaskMessage(result,
                ResManager.loadKDString("初始化待办任务通知", "TaskWithdrawCallbackHandle_2", "hrmp-hric-business", new Object[0]),
                ResManager.loadKDString("重要,必读!", "TaskWithdrawCallbackHandle_3", "hrmp-hric-business", new Object[0]),
                String.format(Locale.ROOT, content, preTask.getString("name")));
    }
}
