/*
 * Sets a task's rows to the VERIFY or CANCEL_VERIFY success status and runs the callback when
 * done. The operation comes from handleInfo when it is set, otherwise from the suffix of the
 * callback number.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;

/**
 * 更新初始化数据状态为已验证(任务完成/核实通过), 或撤回为进行中(撤回/核实不通过); 处理完成后执行回调
 */
public class ChangeValidatedStatusHandle extends AbstractChangeStatusHandle {

    public ChangeValidatedStatusHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    /**
     * 启动状态更新
     *
     * @return 已启动时为 true
     */
    public boolean handle() {
        // Always returns true; a batch that is still processing makes start() throw instead.
        start();
        return true;
    }

    /**
     * 指定了操作时按指定的操作; 否则按回调编码"任务id-操作标识": 已验证标识为更新为已验证, 其他为撤回为进行中
     *
     * @return 操作
     */
    @Override
    protected OperateEnum getOperate() {
        if (handleInfo.getOperate() != null) {
            return handleInfo.getOperate();
        }
        ExecTaskCallbackBo callbackBo = handleInfo.getCallbackBo();
        // E.g. a callback number of <taskId>-<VERIFY btnKey> selects VERIFY; a null callback, a
        // null number or any other suffix falls back to CANCEL_VERIFY.
        if (callbackBo != null && callbackBo.getNumber() != null
                && callbackBo.getNumber().endsWith("-" + OperateEnum.VERIFY.getBtnKey())) {
            return OperateEnum.VERIFY;
        }
        return OperateEnum.CANCEL_VERIFY;
    }
}
