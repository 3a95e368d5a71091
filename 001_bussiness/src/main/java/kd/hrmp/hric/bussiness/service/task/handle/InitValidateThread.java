/*
 * Runs the initialization check for one sub-transaction on a worker thread. ExecTaskSupport.run
 * receives the sub-transaction, the INITCHECK operation and a page callback. The callback ignores
 * taskInfo and passes each page's execTaskId and rows, together with the table's validation
 * service, to InitValidatePageHandle.validate.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.service.InitValidateServiceHelper;
import kd.hrmp.hric.common.OperateEnum;

/**
 * 初始化校验线程: 执行一个子事务, 用校验服务校验该页中间表数据
 */
public class InitValidateThread implements Runnable {

    /**
     * 子事务
     */
    private final DynamicObject execTask;

    /**
     * 该中间表的校验服务
     */
    private final InitValidateServiceHelper validateServiceHelper;

    public InitValidateThread(DynamicObject execTask, InitValidateServiceHelper validateServiceHelper) {
        this.execTask = execTask;
        this.validateServiceHelper = validateServiceHelper;
    }

    @Override
    public void run() {
        ExecTaskSupport.run(execTask, OperateEnum.INITCHECK,
            (taskInfo, execTaskId, rows) -> InitValidatePageHandle.validate(validateServiceHelper, execTaskId, rows));
    }
}
