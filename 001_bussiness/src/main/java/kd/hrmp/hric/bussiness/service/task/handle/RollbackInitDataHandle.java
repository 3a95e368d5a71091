/*
 * Rolls back synced data. For each page of mid-table rows it deletes, through the entity's delete
 * operation, the business record whose id the row holds, then writes the outcome back to the row.
 * handle starts the base-class processing with the ROLLBACK operation. The overridden getTargets
 * and handleRows supply the mid tables to cover and the per-page work.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 数据回滚: 删除同步成功、更新为已验证成功的数据写入业务表的业务数据(按记下的业务数据id), 中间表数据记为回滚成功;
 * 组合任务还回滚各子任务业务实体的中间表数据
 */
public class RollbackInitDataHandle extends AbstractMidTableHandle {

    private static final Log LOG = LogFactory.getLog(RollbackInitDataHandle.class);

    public RollbackInitDataHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    /**
     * 启动回滚
     */
    public void handle() {
        start();
    }

    @Override
    protected OperateEnum getOperate() {
        return OperateEnum.ROLLBACK;
    }

    /**
     * 任务自己的中间表, 加上组合任务各子任务业务实体的中间表(子任务的数据)
     *
     * @return 处理信息
     */
    @Override
    protected List<MidTableHandleInfo> getTargets() {
        // Starts from the base targets. For each business entity in the rollback mapping, every
        // template whose business object has that number adds its mid table under the sub-task id.
        List<MidTableHandleInfo> targets = new ArrayList<>(super.getTargets());
        for (Map.Entry<String, Long> entry : handleInfo.getEntityTaskIdMapping().entrySet()) {
            DynamicObject[] templates = new HRBaseServiceHelper("hric_initinducttp").query("intermediatetable",
                    new QFilter[]{new QFilter("entityobjscope.number", QCP.equals, entry.getKey())});
            for (DynamicObject template : templates) {
                String midTableNumber = template.getString("intermediatetable");
                MidTableHandleInfo target = new MidTableHandleInfo(entry.getValue(), midTableNumber, false);
                // Empty table names are skipped. contains compares only the task id, table and
                // combined flag, so a table reached twice for the same task is added once.
                if (HRStringUtils.isNotEmpty(midTableNumber) && !targets.contains(target)) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    @Override
    protected void handleRows(TaskInfo taskInfo, long execTaskId, DynamicObject[] rows) {
        String entityNumber = taskInfo.getEntityNumber();
        HRBaseServiceHelper midTableHelper = new HRBaseServiceHelper(taskInfo.getMidTableNumber());
        // Without a business entity no delete is possible, so every row of the page is marked
        // failed with the same message.
        HRBaseServiceHelper bizHelper = HRStringUtils.isEmpty(entityNumber) ? null : new HRBaseServiceHelper(entityNumber);
        for (DynamicObject row : rows) {
            String errorMsg = bizHelper == null
                    ? ResManager.loadKDString("缓存表没有对应的业务对象;", "RollbackInitDataHandle_0", "hrmp-hric-business")
                    : delete(bizHelper, entityNumber, row.getLong(FIELD_BIZ_ID));
            if (HRStringUtils.isEmpty(errorMsg)) {
                // On success the row drops its business id, which becomes 0, and its old error, so
                // it no longer points at the deleted record.
                row.set(FIELD_INIT_STATUS, OperateEnum.ROLLBACK.getSuccessStatus());
                row.set(FIELD_BIZ_ID, 0L);
                HricDynamicObjectUtils.clearBigText(row, FIELD_INIT_ERROR_MSG);
            } else {
                row.set(FIELD_INIT_STATUS, OperateEnum.ROLLBACK.getErrorStatus());
                HricDynamicObjectUtils.setBigText(row, FIELD_INIT_ERROR_MSG, errorMsg);
            }
            // Each row is saved on its own, so rows already rolled back keep that status even if a
            // later row fails.
            midTableHelper.saveOne(row);
        }
    }

    /**
     * 用业务实体的删除操作删除业务数据; 业务数据已不存在时视为回滚成功
     *
     * @return 失败原因, 成功时为 null
     */
    private String delete(HRBaseServiceHelper bizHelper, String entityNumber, long bizId) {
        // Id 0 means the row holds no business record, and a record that no longer exists is
        // already gone. Both cases count as rolled back.
        if (bizId == 0L) {
            return null;
        }
        DynamicObject bizObject = bizHelper.loadSingle(bizId);
        if (bizObject == null) {
            return null;
        }
        try {
            OperationResult result = OperationServiceHelper.executeOperate("delete", entityNumber,
                    new DynamicObject[]{bizObject}, OperateOption.create());
            if (result.isSuccess()) {
                return null;
            }
            // A failed operation returns its own message, or a default text when that message is
            // empty.
            return HRStringUtils.isEmpty(result.getMessage())
                    ? ResManager.loadKDString("删除业务数据失败;", "RollbackInitDataHandle_1", "hrmp-hric-business")
                    : result.getMessage();
        } catch (RuntimeException ex) {
            // Exceptions do not stop the page. They are logged and turned into the row's error
            // text.
            LOG.error("[HRIC] deleting {} {} failed: {}", entityNumber, bizId, ex.getMessage());
            return ExecTaskSupport.describe(ex);
        }
    }
}
