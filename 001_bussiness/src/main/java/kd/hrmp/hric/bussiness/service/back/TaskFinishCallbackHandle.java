/*
 * Callback for a task that has been finished or has passed verification. It loads the task from
 * taskId and marks it finished for every op, then branches on op. pass records a verify log
 * through the base class. finish flags the task's implementation item and records an
 * initialization log. Any other op only marks the task finished.
 */
package kd.hrmp.hric.bussiness.service.back;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IImplInitLogDomainService;
import kd.hrmp.hric.bussiness.service.ImplItemListDaoHelper;
import kd.hrmp.hric.bussiness.service.InitImplLogServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.util.ConvertUtils;

/**
 * 任务完成/核实通过的回调(exectask.callback.class.taskfinish): 中间表数据更新为已验证后, 任务标记为已完成,
 * 核实通过时记核实日志, 完成时记实施项的初始化日志
 */
public class TaskFinishCallbackHandle extends AbstractCallbackHandle {

    private static final Log LOG = LogFactory.getLog(TaskFinishCallbackHandle.class);

    /**
     * 完成任务
     *
     * @param callbackBo 回调参数: op(finish/pass), taskId, isPass, userId; 其他参数 remake
     */
    @Override
    public void callback(ExecTaskCallbackBo callbackBo) {
        Map<String, Object> param = callbackBo.getBasicParam();
        String op = (String) param.get("op");
        DynamicObject task = InitTaskServiceHelper.getTask(ConvertUtils.toLong(param.get("taskId")));
        LOG.info("[HRIC] callback {}: task {} {}", callbackBo.getNumber(), task.getString("number"), op);
        // This runs before the op checks, so the task is marked finished even when op is missing
        // or unknown.
        InitTaskServiceHelper.updateTaskFinish(task);
        if (HRStringUtils.equals("pass", op)) {
            saveVerifyLog(callbackBo);
        }
        if (HRStringUtils.equals("finish", op)) {
            DynamicObject implItem = ImplItemListDaoHelper.getImplItemById(task.getDynamicObject("implitemrel").getLong("id"));
            // The item is saved only when isinitlog is not already B, which avoids a redundant
            // write.
            if (!HRStringUtils.equals(implItem.getString("isinitlog"), "B")) {
                implItem.set("isinitlog", "B");
                ImplItemListDaoHelper.updateImplItem(implItem);
            }
            // A top-level task with children logs through IImplInitLogDomainService, and every
            // other task logs through InitImplLogServiceHelper.
            if (task.getDynamicObject("parent") == null && task.getBoolean("haschildren")) {
                ServiceFactory.getService(IImplInitLogDomainService.class).saveInitItemLog(task);
            } else {
                InitImplLogServiceHelper.saveInitItemLog(task);
            }
        }
    }
}
