/*
 * Sets every row of a page to the success status of the current operation and saves the page to
 * the task's middle table. It does not check row contents, so subclasses only supply the
 * operation, and loadRows has already limited the rows to that operation's handle statuses.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;

/**
 * 更新中间表数据状态(已验证、进行中、已完成)的处理基类: 可处理状态的数据改为操作的成功状态
 */
abstract class AbstractChangeStatusHandle extends AbstractMidTableHandle {

    AbstractChangeStatusHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    @Override
    protected void handleRows(TaskInfo taskInfo, long execTaskId, DynamicObject[] rows) {
        if (rows.length == 0) {
            return;
        }
        OperateEnum operate = getOperate();
        for (DynamicObject row : rows) {
            row.set(FIELD_INIT_STATUS, operate.getSuccessStatus());
        }
        new HRBaseServiceHelper(taskInfo.getMidTableNumber()).save(rows);
    }
}
