/*
 * Builds the progress shown for one initialization task. When an integration record exists for the
 * task, progress comes from the integration service's state and a row count in the middle table.
 * Otherwise it comes from the newest parent transaction of the task's batch, whose count is
 * compared with the summed counts of its finished child transactions. The lookup, child-query and
 * processing-state helpers are public static.
 */
package kd.hrmp.hric.bussiness.service.processing;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IExecTaskEntityService;
import kd.hrmp.hric.bussiness.service.DiExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitExecTaskCallbackServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleConstants;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;

/**
 * 一个任务的处理进度: 源系统集成进行中时为集成的执行状态, 否则为该任务最近一次中间表操作的事务(hric_exectask)进度
 */
public class TaskProcessingService implements IProcessingService<Long>, MidTableHandleConstants, ProcessingConstants {

    private static final Log LOG = LogFactory.getLog(TaskProcessingService.class);

    /**
     * 查询任务的处理进度; 没有处理中的操作时总数为空
     *
     * @param taskId 任务id(事务批次号)
     * @return 处理进度
     */
    @Override
    public TaskProcessingVO get(Long taskId) {
        TaskProcessingVO vo = new TaskProcessingVO();
        if (taskId == null) {
            return vo;
        }
        DynamicObject diExecTask = DiExecTaskServiceHelper.getExecTaskByInitTaskId(taskId);
        // The integration check comes first, so a task with an integration record never reports
        // transaction progress.
        if (diExecTask != null) {
            return getDiProcessing(taskId, diExecTask);
        }
        DynamicObject parent = getLatestParentTask(taskId);
        if (parent == null) {
            return vo;
        }
        DynamicObject[] subTasks = getSubTasks(parent.getLong("id"));
        // The parent's count is the batch total; each child in a done status adds its own count.
        long total = parent.getLong("count");
        long finished = Arrays.stream(subTasks)
                .filter(sub -> EXEC_DONE_STATUS_LIST.contains(sub.getString("taskstatus")))
                .mapToLong(sub -> sub.getLong("count")).sum();
        boolean processing = isProcessing(parent);
        vo.setOperateEnum(getOperateEnum(parent.getString("operatetype")));
        vo.setLabelText(LABEL_TRANS_DETAIL);
        vo.setProcessing(processing);
        vo.setFinishCount(finished);
        if (processing) {
            vo.setTotalCount(total);
            // Example: a total of 1000 with 250 in finished children gives 25. If all 1000 are
            // done but the callback still runs, the value is held at 99. A zero total gives 0.
            vo.setPercent(total == 0 ? 0 : (int) Math.min(99L, finished * 100 / total));
        } else {
            vo.setPercent(100);
        }
        return vo;
    }

    /**
     * 源系统集成的进度: 集成服务的执行状态, 以及集成进中间表待校验的数据数
     */
    private TaskProcessingVO getDiProcessing(long taskId, DynamicObject diExecTask) {
        TaskProcessingVO vo = new TaskProcessingVO();
        String diType = diExecTask.getString("ditype");
        String execResult = getDiExecResult(diType, diExecTask.getString("dinumber"));
        // An empty state, from a missing record or a failed lookup, counts as not processing, so
        // the integration shows 100.
        boolean processing = HRStringUtils.isNotEmpty(execResult) && !DI_ENDING_STATUS.contains(execResult);
        long count = countDiRows(taskId);
        vo.setOperateEnum(OperateEnum.SOURCESYSDI);
        vo.setLabelText(diType);
        vo.setExecResult(execResult);
        vo.setProcessing(processing);
        // Total and finished are the same count of integrated rows, so they do not measure
        // progress.
        vo.setTotalCount(count);
        vo.setFinishCount(count);
        // 集成服务不报告进度, 执行中为0, 结束为100
        vo.setPercent(processing ? 0 : 100);
        return vo;
    }

    /**
     * 集成服务的执行状态: 启动方案执行记录或服务流程实例的状态
     */
    private String getDiExecResult(String diType, String diNumber) {
        try {
            DynamicObject execution = null;
            // Data-copy runs are looked up by number, and service-flow instances by the number
            // parsed as a primary key. Any other type, or an empty service-flow number, yields an
            // empty state.
            if (DI_TYPE_DATA_COPY.equals(diType)) {
                execution = new HRBaseServiceHelper(ENTITY_DATA_COPY_EXECUTION).queryOne(FIELD_DI_STATE,
                        new QFilter[]{new QFilter("number", QCP.equals, diNumber)});
            } else if (DI_TYPE_SERVICE_FLOW.equals(diType) && HRStringUtils.isNotEmpty(diNumber)) {
                execution = new HRBaseServiceHelper(ENTITY_SERVICE_FLOW_INSTANCE).queryOne(FIELD_DI_STATE,
                        Long.valueOf(diNumber));
            }
            return execution == null ? "" : HRStringUtils.isEmpty(execution.getString(FIELD_DI_STATE))
                    ? "" : execution.getString(FIELD_DI_STATE);
        } catch (RuntimeException ex) {
            LOG.warn("[HRIC] state of integration {} {} not available: {}", diType, diNumber, ex.getMessage());
            return "";
        }
    }

    /**
     * 集成进中间表、尚待初始化校验的数据数(批次号以 DI 开头)
     */
    private long countDiRows(long taskId) {
        DynamicObject task = InitTaskServiceHelper.getTask(taskId);
        DynamicObject implItem = task == null ? null : task.getDynamicObject("implitemrel");
        DynamicObject midTable = implItem == null ? null : implItem.getDynamicObject("middletableconf");
        // A missing task, implementation item or middle-table configuration gives 0 rows.
        if (midTable == null) {
            return 0L;
        }
        // Counts this task's rows whose batch number starts with the integration prefix and whose
        // init status equals the integration success status.
        return new HRBaseServiceHelper(midTable.getString("number")).count("id", new QFilter[]{
            new QFilter(FIELD_TASK_ID, QCP.equals, taskId),
            new QFilter(FIELD_BATCH_NUMBER, QCP.like, DI_BATCH_PREFIX + "%"),
            new QFilter(FIELD_INIT_STATUS, QCP.equals, OperateEnum.SOURCESYSDI.getSuccessStatus())});
    }

    /**
     * 事务操作类型对应的操作
     *
     * @param operateType 操作类型
     * @return 操作, 没有对应时为 null
     */
    public static OperateEnum getOperateEnum(String operateType) {
        // Scans the constants in declaration order and returns the first match.
        for (OperateEnum operate : OperateEnum.values()) {
            if (operate.getOperateType().equals(operateType)) {
                return operate;
            }
        }
        return null;
    }

    /**
     * 批次(任务)最近一次的父事务
     *
     * @param batchNumber 批次号(任务id)
     * @return 父事务, 没有时为 null
     */
    public static DynamicObject getLatestParentTask(long batchNumber) {
        // Parents are rows with pid 0. The newest start time wins, and the higher id breaks ties
        // between equal start times.
        DynamicObject[] parents = execTaskService().query(
                "id,number,taskstatus,operatetype,batchnumber,count,pid,taskstarttime,taskendtime",
                new QFilter[]{new QFilter("batchnumber", QCP.equals, batchNumber), new QFilter("pid", QCP.equals, 0L)},
                "taskstarttime desc, id desc");
        return parents.length == 0 ? null : parents[0];
    }

    /**
     * 父事务的子事务
     *
     * @param parentId 父事务id
     * @return 子事务
     */
    public static DynamicObject[] getSubTasks(long parentId) {
        return execTaskService().query("id,taskstatus,count,pid,batchnumber",
                new QFilter[]{new QFilter("pid", QCP.equals, parentId)});
    }

    /**
     * 父事务是否在处理: 父事务未结束, 或结束后的回调还未执行完
     *
     * @param parent 父事务
     * @return 在处理时为 true
     */
    public static boolean isProcessing(DynamicObject parent) {
        // A parent not yet in a done status is processing. A done parent still counts as
        // processing while its callback record has the running status, and is finished when no
        // callback record exists.
        if (!EXEC_DONE_STATUS_LIST.contains(parent.getString("taskstatus"))) {
            return true;
        }
        DynamicObject callback = InitExecTaskCallbackServiceHelper.getByExecTaskId(parent.getLong("id"));
        return callback != null && CALLBACK_STATUS_RUNNING.equals(callback.getString("status"));
    }

    private static IExecTaskEntityService execTaskService() {
        // Resolved through ServiceFactory on every call rather than kept in a field.
        return ServiceFactory.getService(IExecTaskEntityService.class);
    }
}
