/*
 * Runs one operation over middle-table data in pages. start() takes a per-batch lock and rejects a
 * batch that is still processing. It then collects the row ids each target table can handle,
 * creates one parent exec task and one sub task per page, and binds the callback; after the lock
 * it passes the sub tasks to dispatch(). Each sub task later goes through ExecTaskSupport.run with
 * this object's handleRows, and the sub task that finishes last closes the parent and runs the
 * callback.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitExecTaskCallbackServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.util.HricCacheUtils;

/**
 * 中间表处理基类: 按操作查出任务中间表里可处理的数据, 建父事务并按页拆成子事务, 在线程池中逐页处理;
 * 进度由事务(hric_exectask)记录, 最后一个子事务结束时结束父事务并执行回调
 */
public abstract class AbstractMidTableHandle implements MidTableHandleConstants {

    private static final Log LOG = LogFactory.getLog(AbstractMidTableHandle.class);

    /**
     * 同一批次(任务)的操作启动时互斥
     */
    private static final Map<Long, Object> BATCH_LOCKS = new ConcurrentHashMap<>();

    /**
     * 处理信息
     */
    protected final MidTableHandleInfo handleInfo;

    protected AbstractMidTableHandle(MidTableHandleInfo handleInfo) {
        this.handleInfo = handleInfo;
    }

    /**
     * 本次的操作
     *
     * @return 操作
     */
    protected abstract OperateEnum getOperate();

    /**
     * 处理并保存一页中间表数据
     *
     * @param taskInfo 业务实体与中间表
     * @param execTaskId 子事务id
     * @param rows 中间表数据
     */
    protected abstract void handleRows(TaskInfo taskInfo, long execTaskId, DynamicObject[] rows);

    /**
     * 要处理的中间表: 组合任务为各子任务的中间表, 否则为任务自己的中间表
     *
     * @return 处理信息
     */
    protected List<MidTableHandleInfo> getTargets() {
        if (handleInfo.isCombinedTask()) {
            return handleInfo.getSubTaskHandleInfos();
        }
        return Collections.singletonList(handleInfo);
    }

    /**
     * 一张中间表中本次要处理的数据id: 属于该任务, 初始化状态为操作可处理的状态, 指定了数据时只取这些数据
     *
     * @param target 处理信息
     * @return 中间表数据id
     */
    protected List<Long> queryDataIds(MidTableHandleInfo target) {
        List<QFilter> filters = new ArrayList<>();
        // Rows are limited to the target's own task id, not the batch id, so a combined task reads
        // each sub task's rows.
        filters.add(new QFilter(FIELD_TASK_ID, QCP.equals, target.getTaskId()));
        List<String> handleStatusList = getOperate().getHandleStatusList();
        // An empty handle-status list means the operation accepts rows in any status.
        if (!handleStatusList.isEmpty()) {
            filters.add(new QFilter(FIELD_INIT_STATUS, QCP.in, handleStatusList));
        }
        // Null data ids mean all rows of the task; otherwise only the listed rows are taken, and
        // only if their status still fits.
        if (target.getDataIds() != null) {
            filters.add(new QFilter("id", QCP.in, target.getDataIds()));
        }
        DynamicObject[] rows = new HRBaseServiceHelper(target.getMidTableNumber())
                .query("id", filters.toArray(new QFilter[0]), "id asc");
        return Arrays.stream(rows).map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 启动处理: 建父事务、子事务, 登记回调, 派发子事务
     *
     * @return 父事务
     */
    protected DynamicObject start() {
        OperateEnum operate = getOperate();
        long batchNumber = handleInfo.getTaskId();
        DynamicObject parent;
        Map<MidTableHandleInfo, List<DynamicObject>> subTaskMap = new LinkedHashMap<>();
        // One lock object per batch makes the check, the cache reset and the creation of exec
        // tasks atomic for concurrent starts of the same batch in this JVM, so two of them cannot
        // both pass checkNotProcessing.
        synchronized (BATCH_LOCKS.computeIfAbsent(batchNumber, key -> new Object())) {
            ExecTaskSupport.checkNotProcessing(batchNumber);
            // Clears the failure flag that markFailed sets for this batch, so a new run does not
            // inherit the last run's failures.
            HricCacheUtils.remove(TRANSACTION_DETAIL_SIGN + batchNumber);
            List<Page> pages = new ArrayList<>();
            int total = 0;
            String parentTaskInfo = ExecTaskSupport.buildTaskInfo(batchNumber, null, null);
            for (MidTableHandleInfo target : getTargets()) {
                String midTableNumber = target.getMidTableNumber();
                if (HRStringUtils.isEmpty(midTableNumber)) {
                    continue;
                }
                String taskInfo = ExecTaskSupport.buildTaskInfo(target.getTaskId(), getEntityNumber(midTableNumber),
                        midTableNumber);
                if (!handleInfo.isCombinedTask()) {
                    parentTaskInfo = taskInfo;
                }
                List<Long> ids = queryDataIds(target);
                total += ids.size();
                // Guava partition yields consecutive slices of PAGE_SIZE ids with a shorter last
                // slice; e.g. ids [1,2,3,4,5] with a page size of two give [1,2], [3,4], [5]. No
                // ids give no pages.
                for (List<Long> pageIds : Lists.partition(ids, PAGE_SIZE)) {
                    pages.add(new Page(target, taskInfo, pageIds));
                }
            }
            // The count is the number of ids found now; rows whose status changes before their
            // page runs are skipped by loadRows but stay in this count.
            parent = ExecTaskSupport.createParentTask(batchNumber, operate, total, parentTaskInfo);
            // The callback is bound to the parent id before any sub task is dispatched, so the sub
            // task that finishes last can find it through getByExecTaskId.
            if (handleInfo.getCallbackBo() != null) {
                InitExecTaskCallbackServiceHelper.saveCallback(handleInfo.getCallbackBo(), parent.getLong("id"));
            }
            // The index keeps running across all targets from 1, so sub task numbers stay unique
            // under one parent.
            int index = 1;
            for (Page page : pages) {
                DynamicObject subTask = ExecTaskSupport.createSubTask(parent, index++, page.taskInfo, page.ids);
                // computeIfAbsent only creates an entry when a page exists, so every list in the
                // map is non-empty, and LinkedHashMap keeps the targets in query order.
                subTaskMap.computeIfAbsent(page.target, key -> new ArrayList<>()).add(subTask);
            }
        }
        LOG.info("[HRIC] operation {} of batch {} started: {} rows in {} exec tasks", operate.getBtnKey(),
                batchNumber, parent.getInt("count"), subTaskMap.values().stream().mapToInt(List::size).sum());
        // With no pages no sub task will ever call finish, so the parent is finished and its
        // callback run here.
        if (subTaskMap.isEmpty()) {
            ExecTaskSupport.finishWithoutSubTask(parent.getLong("id"));
        } else {
            dispatch(subTaskMap);
        }
        return parent;
    }

    /**
     * 派发子事务: 在通用线程池中逐页处理
     *
     * @param subTaskMap 各中间表的子事务
     */
    protected void dispatch(Map<MidTableHandleInfo, List<DynamicObject>> subTaskMap) {
        OperateEnum operate = getOperate();
        for (List<DynamicObject> subTasks : subTaskMap.values()) {
            for (DynamicObject subTask : subTasks) {
                // Each page is its own job on the shared pool, so pages can run in parallel and
                // finish in any order.
                ThreadPoolFactory.getCommonExecutor().execute(
                        () -> ExecTaskSupport.run(subTask, operate, this::handleRows));
            }
        }
    }

    /**
     * 中间表对应的业务实体: 引入模板的业务对象
     *
     * @param midTableNumber 中间表
     * @return 业务实体编码, 没有引入模板时为 null
     */
    protected static String getEntityNumber(String midTableNumber) {
        DynamicObject template = InitTemplateServiceHelper.getInitTemplateByMidNumber("entityobjscope", midTableNumber);
        // A missing template or business object is not an error; the taskinfo then holds a null
        // entity number.
        if (template == null || template.getDynamicObject("entityobjscope") == null) {
            LOG.warn("[HRIC] no import template with business object for middle table {}", midTableNumber);
            return null;
        }
        return template.getDynamicObject("entityobjscope").getString("number");
    }

    /**
     * 一页中间表数据
     */
    private static final class Page {

        private final MidTableHandleInfo target;

        private final String taskInfo;

        private final List<Long> ids;

        private Page(MidTableHandleInfo target, String taskInfo, List<Long> ids) {
            this.target = target;
            this.taskInfo = taskInfo;
            this.ids = new ArrayList<>(ids);
        }
    }
}
