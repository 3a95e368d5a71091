/*
 * Keeps the exec task records that track a paged operation. A parent record with pid 0 and one
 * waiting sub record per page are created up front. run() executes one page through a RowsHandler,
 * and finish() then closes the sub record and, under a per-parent lock, closes the parent once no
 * sub task is running. The thread that sees the parent finished drops the lock and runs the
 * callback, which is stopped if any sub task failed. A failure is written to the sub task, to the
 * page's rows and to a per-batch cache flag that start() clears.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IExecTaskEntityService;
import kd.hrmp.hric.bussiness.service.InitExecTaskCallbackServiceHelper;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.back.AbstractCallbackHandle;
import kd.hrmp.hric.bussiness.service.processing.ExecTaskCacheHandle;
import kd.hrmp.hric.bussiness.service.processing.TaskProcessingService;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 事务(hric_exectask)的生命周期: 建父事务和按页拆分的子事务, 执行子事务, 结束父事务并执行回调
 */
final class ExecTaskSupport implements MidTableHandleConstants {

    private static final Log LOG = LogFactory.getLog(ExecTaskSupport.class);

    /**
     * 同一父事务的子事务结束时互斥, 保证父事务只结束一次
     */
    private static final Map<Long, Object> PARENT_LOCKS = new ConcurrentHashMap<>();

    private ExecTaskSupport() {
    }

    /**
     * 处理一页中间表数据
     */
    interface RowsHandler {

        /**
         * 处理并保存一页中间表数据
         *
         * @param taskInfo 子事务的业务实体与中间表
         * @param execTaskId 子事务id
         * @param rows 中间表数据
         */
        void handle(TaskInfo taskInfo, long execTaskId, DynamicObject[] rows);
    }

    /**
     * Resolves the exec task entity service on each call instead of holding an instance.
     */
    static IExecTaskEntityService execTaskService() {
        return ServiceFactory.getService(IExecTaskEntityService.class);
    }

    /**
     * 批次(任务)最近一次的父事务是否还在处理
     *
     * @param batchNumber 批次号(任务id)
     * @return 在处理时为 true
     */
    static boolean isProcessing(long batchNumber) {
        // Only the latest parent of the batch is checked, so older parents do not block a new run.
        DynamicObject parent = TaskProcessingService.getLatestParentTask(batchNumber);
        return parent != null && TaskProcessingService.isProcessing(parent);
    }

    private static boolean existRunningSubTask(long parentId) {
        // True as soon as one sub task of the parent has a status in EXEC_RUNNING_STATUS_LIST.
        return Arrays.stream(TaskProcessingService.getSubTasks(parentId))
                .anyMatch(sub -> EXEC_RUNNING_STATUS_LIST.contains(sub.getString("taskstatus")));
    }

    /**
     * 批次(任务)有处理中的事务时报错
     *
     * @param batchNumber 批次号(任务id)
     */
    static void checkNotProcessing(long batchNumber) {
        if (!isProcessing(batchNumber)) {
            return;
        }
        DynamicObject task = InitTaskServiceHelper.getTask("name", batchNumber);
        // Falls back to the numeric batch id in the error message when no task record is found.
        String taskName = task == null ? String.valueOf(batchNumber) : task.getString("name");
        throw new KDHricException(HRICErrorEnum.TASK_IN_PROCESSING_ERROR, taskName);
    }

    /**
     * 事务信息 taskinfo
     *
     * @param taskId 中间表数据所属任务
     * @param entityNumber 业务实体
     * @param midTableNumber 中间表
     * @return JSON
     */
    static String buildTaskInfo(long taskId, String entityNumber, String midTableNumber) {
        JSONObject taskInfo = new JSONObject();
        // fastjson leaves null entries out of toJSONString by default, so a combined parent's
        // taskinfo holds only the task id.
        taskInfo.put(TASK_INFO_TASK_ID, taskId);
        taskInfo.put(TASK_INFO_ENTITY_NUMBER, entityNumber);
        taskInfo.put(TASK_INFO_MID_TABLE_NUMBER, midTableNumber);
        return taskInfo.toJSONString();
    }

    /**
     * 解析事务信息
     *
     * @param execTask 事务
     * @return 业务实体与中间表
     */
    static TaskInfo parseTaskInfo(DynamicObject execTask) {
        String taskInfo = execTask.getString("taskinfo");
        // An empty taskinfo yields a blank TaskInfo instead of a parse error.
        return HRStringUtils.isEmpty(taskInfo) ? new TaskInfo() : JSON.parseObject(taskInfo, TaskInfo.class);
    }

    /**
     * 子事务处理的中间表数据所属的任务
     *
     * @param execTaskId 子事务id
     * @return 任务id
     */
    static long getDataTaskId(long execTaskId) {
        DynamicObject execTask = execTaskService().query("id,taskinfo,batchnumber", execTaskId);
        // Reads the task id that buildTaskInfo stored; when it is absent the batch number is used,
        // which for a single task is the same id.
        Long taskId = JSON.parseObject(execTask.getString("taskinfo")).getLong(TASK_INFO_TASK_ID);
        return taskId == null ? execTask.getLong("batchnumber") : taskId;
    }

    /**
     * 新建父事务(执行中)
     *
     * @param batchNumber 批次号(任务id)
     * @param operate 操作
     * @param count 处理的数据总数
     * @param taskInfo 事务信息
     * @return 父事务
     */
    static DynamicObject createParentTask(long batchNumber, OperateEnum operate, int count, String taskInfo) {
        DynamicObject parent = execTaskService().generateEmptyDynamicObject();
        parent.set("number", batchNumber + "-" + operate.getBtnKey());
        parent.set("taskstatus", EXEC_STATUS_RUNNING);
        parent.set("operatetype", operate.getOperateType());
        parent.set("taskinfo", taskInfo);
        parent.set("batchnumber", batchNumber);
        parent.set("count", count);
        // pid 0 marks the record as a parent; sub tasks store their parent's id here.
        parent.set("pid", 0L);
        parent.set("taskstarttime", new Date());
        // The parent is stored before createSubTask reads its id for each child's pid and before
        // the callback is bound to it.
        execTaskService().save(parent);
        return parent;
    }

    /**
     * 新建子事务(待执行), 处理一页中间表数据
     *
     * @param parent 父事务
     * @param index 页号(从1开始)
     * @param taskInfo 事务信息
     * @param ids 中间表数据id
     * @return 子事务
     */
    static DynamicObject createSubTask(DynamicObject parent, int index, String taskInfo, List<Long> ids) {
        DynamicObject sub = execTaskService().generateEmptyDynamicObject();
        // Sub numbers extend the parent's <batch>-<btnKey> number with -<index>, e.g. -1, -2, -3
        // for three pages.
        sub.set("number", parent.getString("number") + "-" + index);
        sub.set("taskstatus", EXEC_STATUS_WAITING);
        sub.set("operatetype", parent.getString("operatetype"));
        sub.set("taskinfo", taskInfo);
        sub.set("batchnumber", parent.getLong("batchnumber"));
        // The count is this page's id count, which is smaller for a short last page.
        sub.set("count", ids.size());
        sub.set("pid", parent.getLong("id"));
        sub.set("taskstarttime", new Date());
        // Ids are stored comma-joined, e.g. [5, 6, 7] becomes "5,6,7", and loadRows splits them
        // back.
        sub.set("midtableids", Joiner.on(',').join(ids));
        execTaskService().save(sub);
        return sub;
    }

    /**
     * 执行一个子事务: 加载该页中间表数据并处理, 结束子事务; 最后一个子事务结束时结束父事务并执行回调
     *
     * @param execTask 子事务
     * @param operate 操作
     * @param handler 一页数据的处理
     */
    static void run(DynamicObject execTask, OperateEnum operate, RowsHandler handler) {
        long execTaskId = execTask.getLong("id");
        TaskInfo taskInfo = parseTaskInfo(execTask);
        String errorMsg = null;
        // Starts empty so that a failure in markRunning or loadRows leaves markRowsFailed nothing
        // to mark.
        DynamicObject[] rows = new DynamicObject[0];
        try {
            markRunning(execTaskId);
            rows = loadRows(taskInfo.getMidTableNumber(), execTask, operate);
            handler.handle(taskInfo, execTaskId, rows);
        } catch (RuntimeException ex) {
            LOG.error("[HRIC] exec task {} of operation {} failed: {}", execTaskId, operate.getBtnKey(), ex.getMessage());
            LOG.error(ex);
            errorMsg = describe(ex);
            // Rows loaded before the failure get the operation's error status, even if handleRows
            // had already changed some of them in memory.
            markRowsFailed(taskInfo.getMidTableNumber(), rows, operate, errorMsg);
        }
        finish(execTask, errorMsg);
    }

    private static void markRunning(long execTaskId) {
        DynamicObject execTask = execTaskService().query("id,taskstatus,taskstarttime", execTaskId);
        execTask.set("taskstatus", EXEC_STATUS_RUNNING);
        execTask.set("taskstarttime", new Date());
        execTaskService().save(execTask);
    }

    /**
     * 子事务那一页中, 仍处于该操作可处理状态的中间表数据
     */
    private static DynamicObject[] loadRows(String midTableNumber, DynamicObject execTask, OperateEnum operate) {
        // Re-reads the stored midtableids by id rather than using the fields of the passed object.
        DynamicObject fullTask = execTaskService().query("id,midtableids", execTask.getLong("id"));
        String idText = fullTask.getString("midtableids");
        // Blanks and empty pieces are dropped, e.g. "5, 6,,7" gives [5, 6, 7]; a null or empty
        // field yields no rows.
        List<Long> ids = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(
                idText == null ? "" : idText).stream()
                .map(Long::valueOf).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("id", QCP.in, ids);
        // The status is checked again at run time, so rows whose status changed since paging are
        // skipped.
        if (!operate.getHandleStatusList().isEmpty()) {
            filter.and(new QFilter(FIELD_INIT_STATUS, QCP.in, operate.getHandleStatusList()));
        }
        return new HRBaseServiceHelper(midTableNumber).query(new QFilter[]{filter});
    }

    /**
     * 一页处理异常时, 该页数据记为操作失败
     */
    private static void markRowsFailed(String midTableNumber, DynamicObject[] rows, OperateEnum operate,
                                       String errorMsg) {
        // Nothing is marked when the page had no rows or the operation defines no error status.
        if (rows.length == 0 || HRStringUtils.isEmpty(operate.getErrorStatus())) {
            return;
        }
        try {
            for (DynamicObject row : rows) {
                row.set(FIELD_INIT_STATUS, operate.getErrorStatus());
                HricDynamicObjectUtils.setBigText(row, FIELD_INIT_ERROR_MSG, errorMsg);
            }
            new HRBaseServiceHelper(midTableNumber).save(rows);
        } catch (RuntimeException ex) {
            LOG.error("[HRIC] marking rows of {} failed: {}", midTableNumber, ex.getMessage());
        }
    }

    /**
     * 结束子事务; 没有子事务在执行时结束父事务, 再执行回调
     */
    private static void finish(DynamicObject execTask, String errorMsg) {
        long execTaskId = execTask.getLong("id");
        long parentId = execTask.getLong("pid");
        long batchNumber = execTask.getLong("batchnumber");
        ExecTaskCacheHandle cacheHandle;
        // One lock per parent makes the finish steps of its sub tasks run one at a time, so the
        // decision to close the parent is never made by two threads at once.
        synchronized (PARENT_LOCKS.computeIfAbsent(parentId, key -> new Object())) {
            if (errorMsg == null) {
                InitExecTaskServiceHelper.finishTaskStatus(execTaskId);
            } else {
                markFailed(execTaskId, batchNumber, errorMsg);
            }
            // The returned handle's isParentFinished() decides below whether this thread drops the
            // lock and runs the callback.
            cacheHandle = InitExecTaskServiceHelper.tryFinishParentTask(execTaskId, execTask);
            if (!cacheHandle.isParentFinished() && !existRunningSubTask(parentId)) {
                // 失败的子事务不再执行, 没有待执行的子事务时父事务结束
                DynamicObject parent = execTaskService().query("id,taskstatus", parentId);
                // Re-reads the parent so that one that already has a done status is not finished
                // again.
                if (parent != null && !EXEC_DONE_STATUS_LIST.contains(parent.getString("taskstatus"))) {
                    cacheHandle = InitExecTaskServiceHelper.finishTaskStatus(parentId);
                }
            }
        }
        // The callback runs outside the lock, so other sub tasks of the same parent can finish
        // meanwhile.
        if (cacheHandle.isParentFinished()) {
            // The lock entry is dropped once the parent is done; a later finish for this parent
            // would get a fresh lock object.
            PARENT_LOCKS.remove(parentId);
            LOG.info("[HRIC] exec task batch {} (parent {}) finished", cacheHandle.getBatchNumber(), parentId);
            callback(parentId);
        }
    }

    private static void markFailed(long execTaskId, long batchNumber, String errorMsg) {
        DynamicObject execTask = execTaskService().query("id,taskstatus,result,result_tag", execTaskId);
        execTask.set("taskstatus", EXEC_STATUS_FAILED);
        HricDynamicObjectUtils.setBigText(execTask, "result", errorMsg);
        execTaskService().save(execTask);
        // Sets the per-batch failure flag that AbstractMidTableHandle.start() removes on the next
        // run.
        HricCacheUtils.put(TRANSACTION_DETAIL_SIGN + batchNumber, "1");
    }

    /**
     * 没有数据要处理时, 父事务直接结束并执行回调
     *
     * @param parentId 父事务id
     */
    static void finishWithoutSubTask(long parentId) {
        // Used when there are no pages, so no sub task exists to close the parent or trigger the
        // callback.
        InitExecTaskServiceHelper.finishTaskStatus(parentId);
        callback(parentId);
    }

    /**
     * 子事务未能派发执行时(如校验服务初始化失败), 记为失败并结束
     *
     * @param subTasks 子事务
     * @param errorMsg 失败原因
     */
    static void failNotDispatched(List<DynamicObject> subTasks, String errorMsg) {
        for (DynamicObject subTask : subTasks) {
            // Goes through finish() like a failed run, so the parent still closes and, because its
            // sub tasks failed, its callback is stopped.
            finish(subTask, errorMsg);
        }
    }

    /**
     * 执行父事务的回调: 有失败的子事务时回调停止, 否则执行配置的回调处理类
     */
    private static void callback(long parentId) {
        DynamicObject callback = InitExecTaskCallbackServiceHelper.getByExecTaskId(parentId);
        if (callback == null) {
            return;
        }
        long callbackId = callback.getLong("id");
        // Any failed sub task stops the callback instead of running it, and the stopped status is
        // stored without a class name.
        boolean failed = Arrays.stream(TaskProcessingService.getSubTasks(parentId))
                .anyMatch(sub -> EXEC_STATUS_FAILED.equals(sub.getString("taskstatus")));
        if (failed) {
            InitExecTaskCallbackServiceHelper.updateStatus(callbackId, CALLBACK_STATUS_STOPPED, null);
            return;
        }
        ExecTaskCallbackBo callbackBo = InitExecTaskCallbackServiceHelper.toCallbackBo(callback);
        String className = null;
        try {
            className = AbstractCallbackHandle.getRefClassName(callbackBo.getRefClassNumber());
            // A missing callback class still counts as done, and the status is saved with a null
            // class name.
            if (className == null) {
                LOG.info("[HRIC] no callback class configured for {}, callback {} done",
                        callbackBo.getRefClassNumber(), callbackBo.getNumber());
            } else {
                callbackBo.setRefClassName(className);
                AbstractCallbackHandle.create(className).callback(callbackBo);
            }
            InitExecTaskCallbackServiceHelper.updateStatus(callbackId, CALLBACK_STATUS_DONE, className);
        } catch (RuntimeException ex) {
            LOG.error("[HRIC] callback {} ({}) failed: {}", callbackBo.getNumber(), className, ex.getMessage());
            LOG.error(ex);
            InitExecTaskCallbackServiceHelper.updateStatus(callbackId, CALLBACK_STATUS_STOPPED, className);
        }
    }

    /**
     * 处理中断的说明文字
     *
     * @param ex 异常
     * @return 说明
     */
    static String describe(RuntimeException ex) {
        // A localized fallback text is used when the exception has no message, so the stored error
        // text is not left empty.
        return HRStringUtils.isEmpty(ex.getMessage())
                ? ResManager.loadKDString("处理异常，请查看日志。", "ExecTaskSupport_0", "hrmp-hric-business")
                : ex.getMessage();
    }
}
