/*
 * Runs init validation of a task's middle-table rows. dispatch() does not queue one pool job per
 * page; it hands all sub tasks of a table to one InitValidateServiceHelper through
 * executeExecTask. handleRows is the path for a single page and builds a helper for that page's
 * data task. If a table's validation cannot start, its sub tasks are finished as failed and the
 * error is rethrown to the caller of start().
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.service.InitValidateServiceHelper;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 初始化校验: 校验任务中间表中未同步的数据(必录、枚举值、基础资料存在性、唯一性), 按页在初始化校验线程池中执行
 */
public class InitValidatePageHandle extends AbstractMidTableHandle {

    private static final Log LOG = LogFactory.getLog(InitValidatePageHandle.class);

    public InitValidatePageHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    /**
     * 启动初始化校验
     */
    public void handle() {
        start();
    }

    @Override
    protected OperateEnum getOperate() {
        return OperateEnum.INITCHECK;
    }

    /**
     * 每张中间表建一个校验服务, 由它在初始化校验线程池中逐页校验
     *
     * @param subTaskMap 各中间表的子事务
     */
    @Override
    protected void dispatch(Map<MidTableHandleInfo, List<DynamicObject>> subTaskMap) {
        for (Map.Entry<MidTableHandleInfo, List<DynamicObject>> entry : subTaskMap.entrySet()) {
            List<DynamicObject> subTasks = entry.getValue();
            // All sub tasks of one target share the taskinfo built for that target, and the list
            // is never empty, so the first one stands for all.
            TaskInfo taskInfo = ExecTaskSupport.parseTaskInfo(subTasks.get(0));
            try {
                // The target's own task id is passed, which for a combined task is the sub task's
                // id, not the batch id.
                InitValidateServiceHelper.executeExecTask(entry.getKey().getTaskId(), taskInfo, subTasks);
            } catch (RuntimeException ex) {
                LOG.error("[HRIC] init validation of middle table {} can not start: {}", taskInfo.getMidTableNumber(),
                        ex.getMessage());
                LOG.error(ex);
                String errorMsg = ExecTaskSupport.describe(ex);
                // Finishing the sub tasks as failed closes the parent and stops its callback
                // before the exception is rethrown.
                ExecTaskSupport.failNotDispatched(subTasks, errorMsg);
                throw new KDHricException(errorMsg);
            }
        }
    }

    /**
     * 一页数据的初始化校验, 由校验服务完成并保存
     *
     * @param validateServiceHelper 校验服务
     * @param execTaskId 子事务id
     * @param rows 中间表数据
     */
    static void validate(InitValidateServiceHelper validateServiceHelper, long execTaskId, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            // 上次的错误信息不保留
            HricDynamicObjectUtils.clearBigText(row, FIELD_INIT_ERROR_MSG);
        }
        // An empty page skips the helper call.
        if (rows.length > 0) {
            validateServiceHelper.handleData(execTaskId, rows);
        }
    }

    @Override
    protected void handleRows(TaskInfo taskInfo, long execTaskId, DynamicObject[] rows) {
        // 派发时已按中间表建好校验服务, 单独处理一页时按子事务的任务新建
        long taskId = ExecTaskSupport.getDataTaskId(execTaskId);
        validate(new InitValidateServiceHelper(taskId, taskInfo.getEntityNumber(), taskInfo.getMidTableNumber()),
                execTaskId, rows);
    }
}
