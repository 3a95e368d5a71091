/*
 * Writes mid-table rows to the business table page by page. Each row is converted by
 * MidTableBizConverter and, when conversion found no errors, saved through the entity's save
 * operation. The row is then marked synced with the business id, or failed with the error text.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 同步数据: 把初始化校验成功、业务校验成功的数据按引入模板转为业务数据(同业务校验), 通过业务实体的保存操作
 * 写入业务表, 记下业务数据id
 */
public class SyncBizTablePageHandle extends AbstractMidTableHandle {

    private static final Log LOG = LogFactory.getLog(SyncBizTablePageHandle.class);

    public SyncBizTablePageHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    /**
     * 启动同步
     */
    public void handle() {
        start();
    }

    @Override
    protected OperateEnum getOperate() {
        return OperateEnum.SYNC;
    }

    @Override
    protected void handleRows(TaskInfo taskInfo, long execTaskId, DynamicObject[] rows) {
        // An empty page returns before the converter is built. This avoids loading metadata and
        // the template, and avoids the converter's exception for an empty entity number.
        if (rows.length == 0) {
            return;
        }
        String entityNumber = taskInfo.getEntityNumber();
        // One converter is built per page, so its base data cache is shared only by the rows of
        // this page.
        MidTableBizConverter converter = new MidTableBizConverter(taskInfo.getMidTableNumber(), entityNumber);
        HRBaseServiceHelper midTableHelper = new HRBaseServiceHelper(taskInfo.getMidTableNumber());
        for (DynamicObject row : rows) {
            MidTableBizConverter.Result result = converter.convert(row);
            // Conversion errors skip the save, and the row keeps them as its failure reason.
            String errorMsg = result.isSuccess() ? save(entityNumber, result.getBizObject()) : result.getErrorMsg();
            if (HRStringUtils.isEmpty(errorMsg)) {
                row.set(FIELD_INIT_STATUS, OperateEnum.SYNC.getSuccessStatus());
                // The business object's primary key is stored on the row, which is the id that
                // rollback later deletes by.
                row.set(FIELD_BIZ_ID, result.getBizObject().getPkValue());
                HricDynamicObjectUtils.clearBigText(row, FIELD_INIT_ERROR_MSG);
            } else {
                row.set(FIELD_INIT_STATUS, OperateEnum.SYNC.getErrorStatus());
                HricDynamicObjectUtils.setBigText(row, FIELD_INIT_ERROR_MSG, errorMsg);
            }
            // 逐行保存, 已写入业务表的数据即使后面的行出错也保持同步成功
            midTableHelper.saveOne(row);
        }
    }

    /**
     * 用业务实体的保存操作写入业务表
     *
     * @return 失败原因, 成功时为 null
     */
    private String save(String entityNumber, DynamicObject bizObject) {
        // Save failures and exceptions are returned as text rather than thrown, so one bad row
        // does not stop the page.
        try {
            OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber,
                    new DynamicObject[]{bizObject}, OperateOption.create());
            if (result.isSuccess()) {
                return null;
            }
            return HRStringUtils.isEmpty(result.getMessage())
                    ? ResManager.loadKDString("保存业务数据失败;", "SyncBizTablePageHandle_0", "hrmp-hric-business")
                    : result.getMessage();
        } catch (RuntimeException ex) {
            LOG.error("[HRIC] saving {} failed: {}", entityNumber, ex.getMessage());
            return ExecTaskSupport.describe(ex);
        }
    }
}
