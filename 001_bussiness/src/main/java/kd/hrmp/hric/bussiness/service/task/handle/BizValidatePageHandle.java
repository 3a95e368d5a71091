/*
 * Runs business validation page by page. Each middle-table row is converted against the sub task's
 * business entity, and the row's init status becomes the CHECK success or error status depending
 * on the conversion result; the whole page is then saved.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 业务校验: 把初始化校验成功、业务校验成功的数据按引入模板转为业务数据, 按业务字段校验必录、类型、长度、
 * 枚举值与基础资料引用, 不写入业务表
 */
public class BizValidatePageHandle extends AbstractMidTableHandle {

    public BizValidatePageHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    /**
     * 启动业务校验
     */
    public void handle() {
        start();
    }

    @Override
    protected OperateEnum getOperate() {
        return OperateEnum.CHECK;
    }

    @Override
    protected void handleRows(TaskInfo taskInfo, long execTaskId, DynamicObject[] rows) {
        if (rows.length == 0) {
            return;
        }
        // One converter serves the whole page and is built from the sub task's table and entity;
        // the entity is null when no import template was found for the table.
        MidTableBizConverter converter = new MidTableBizConverter(taskInfo.getMidTableNumber(),
                taskInfo.getEntityNumber());
        for (DynamicObject row : rows) {
            MidTableBizConverter.Result result = converter.convert(row);
            if (result.isSuccess()) {
                // Success clears earlier error text so a row that failed before does not keep a
                // stale message.
                row.set(FIELD_INIT_STATUS, OperateEnum.CHECK.getSuccessStatus());
                HricDynamicObjectUtils.clearBigText(row, FIELD_INIT_ERROR_MSG);
            } else {
                row.set(FIELD_INIT_STATUS, OperateEnum.CHECK.getErrorStatus());
                HricDynamicObjectUtils.setBigText(row, FIELD_INIT_ERROR_MSG, result.getErrorMsg());
            }
        }
        // Passed and failed rows of the page are saved together in one call.
        new HRBaseServiceHelper(taskInfo.getMidTableNumber()).save(rows);
    }
}
