/*
 * Reads and updates execution-task records of the hric_exectask entity. The records form a
 * parent/child tree through pid, where pid 0 marks a parent, and they share a batch number.
 * finishTaskStatus marks one task C or H, stamps its end time and returns an ExecTaskCacheHandle
 * holding either the child's count or a parent flag, plus the batch number. tryFinishParentTask
 * calls finishTaskStatus on the parent once no other child is still in D, A or G. Raw SQL on the
 * hmp route sums the counts of finished children and finds min/max id ranges.
 */
package kd.hrmp.hric.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.back.AbstractCallbackHandle;
import kd.hrmp.hric.bussiness.service.processing.ExecTaskCacheHandle;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 初始化执行任务实体服务类
 */
public class InitExecTaskServiceHelper {

    /**
     * Shared helper for the static lookups; the updating methods each build their own helper for
     * the same entity.
     */
    private final static HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hric_exectask");
    private static Log LOG = LogFactory.getLog(AbstractCallbackHandle.class);
    /**
     * Sums fcount over the children of one parent whose status is one of two bound values;
     * getFinishCountByPid binds C and H.
     */
    private static final String QUERY_FINISH_COUNT_SQL = "select sum(fcount) total_count from t_hric_exectask where fpid = ? and ftaskstatus in (?, ?)";
    /**
     * Both the table name and the whole where clause are spliced in by String.format, so nothing
     * in this query is a bind parameter.
     */
    private static final String QUERY_EXECTASK_MIN_MAX_SQL = "select min(fid) min_id, max(fid) max_id from %s where %s";
    /**
     * Property list loaded by getInitExecTaskByTaskId.
     */
    private static final String EXEC_TASK_FIELDS = "number,taskstatus,operatetype,taskinfo,batchnumber,count,pid,taskstarttime,taskendtime,lastretrytime,midtableids";

    /**
     * Loads the whole object by primary key, unlike the overload below, which loads only the named
     * properties.
     */
    public static DynamicObject getExecTaskById(Long id) {
        return SERVICE_HELPER.loadDynamicObject(new QFilter("id", "=", id));
    }

    public static DynamicObject getExecTaskById(String selectProperties, Long id) {
        return SERVICE_HELPER.queryOne(selectProperties, id);
    }

    /**
     * 判断是否存在子任务。
     *
     * @param pid
     * @return
     */
    public static boolean isExistSubExecTask(Long pid) {
        // True as soon as any task names this id as its pid.
        return SERVICE_HELPER.isExists(new QFilter("pid", "=", pid));
    }

    /**
     * @param execTaskId
     * @param discard    true 执行任务状态设置为废弃（H）, false 设置为结束状态（C），原状态为 G 时清空错误日志
     * @return
     */
    public static ExecTaskCacheHandle finishTaskStatus(Long execTaskId, boolean discard) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_exectask");
        // The task must exist; a null result makes the following calls throw NullPointerException.
        DynamicObject dynamicObject = serviceHelper.queryOne("id, taskstatus, count, batchnumber, pid, taskendtime, result, result_tag", new QFilter("id", "=", execTaskId).toArray());
        // Must run before taskstatus is overwritten, because it checks the old status for G; after
        // the set below, that check could never match.
        clearErrorMsg(discard, dynamicObject);
        String taskFinishStatus = discard ? "H" : "C";
        dynamicObject.set("taskstatus", taskFinishStatus);
        dynamicObject.set("taskendtime", new Date());
        serviceHelper.saveOne(dynamicObject);
        // For a child with count 50 and batch 7 this returns handle(50, FALSE, 7); a parent
        // returns handle(null, TRUE, batch).
        if (dynamicObject.getLong("pid") == 0) {// 父任务
            return new ExecTaskCacheHandle(null, Boolean.TRUE, dynamicObject.getLong("batchnumber"));
        }
        return new ExecTaskCacheHandle(dynamicObject.getLong("count"), Boolean.FALSE, dynamicObject.getLong("batchnumber"));
    }

    private static void clearErrorMsg(boolean discard, DynamicObject dynamicObject) {
        if (!discard && HRStringUtils.equals(dynamicObject.getString("taskstatus"), "G")) {// 非废弃且状态为 G 时清空错误日志
            HricDynamicObjectUtils.clearBigText(dynamicObject, "result");
        }
    }

    /**
     * @param execTaskId
     * @return 返回子任务的成功的数量，批ID
     */
    public static ExecTaskCacheHandle finishTaskStatus(Long execTaskId) {
        // Completes the task with C rather than discarding it.
        return finishTaskStatus(execTaskId, false);
    }

    public static ExecTaskCacheHandle tryFinishParentTask(Long execTaskId, DynamicObject execTask) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_exectask");
        Long pid = execTask.getLong("pid");
        // A null or 0 pid means the task is itself a parent, so no statuses change and only a
        // parent-style handle is returned.
        if (Objects.isNull(pid) || pid.equals(0L)) {
            return new ExecTaskCacheHandle(null, Boolean.TRUE, execTask.getLong("batchnumber"));
        }

        QFilter filter = new QFilter("pid", "=", pid);
        // The caller's own task is excluded, so it does not block completion. For example, with
        // three children, two in C and the caller still in A, no other child matches, and the
        // parent is finished.
        boolean existProcessing = serviceHelper.isExists(filter
                .and(new QFilter("taskstatus", "in", Lists.newArrayList("D", "A", "G")))
                .and(new QFilter("id", "<>", execTaskId)).toArray());
        LOG.info("tryFinishParentTask,existProcessing:{}, execTaskId:{}", existProcessing, execTaskId);
        if (!existProcessing) {// 没有子任务在执行，执行完成
            // Finishes the parent, not the child, and returns the parent handle with the TRUE
            // flag.
            return finishTaskStatus(pid);
        }
        // The empty handle tells the caller that the parent stays open.
        return new ExecTaskCacheHandle();
    }

    public static Long saveRtnMsg(Long execTaskId, Object body) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_exectask");
        // The task must exist; the stored body replaces result_tag, and the batch number read here
        // is returned.
        DynamicObject dynamicObject = serviceHelper.queryOne("taskstatus, result_tag, batchnumber", new QFilter("id", "=", execTaskId));
        dynamicObject.set("result_tag", body);
        dynamicObject.set("taskstatus", "B");
        serviceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject.getLong("batchnumber");
    }

    public static void save(DynamicObject pTask) {
        SERVICE_HELPER.save(new DynamicObject[]{pTask});
    }

    public static Long getFinishCountByPid(Long pid) {
        // The bind order is pid, C, H, matching the placeholders. When nothing matches, SUM yields
        // SQL NULL, which JDBC getLong reads as 0.
        return HRDBUtil.query(DBRoute.of("hmp"), QUERY_FINISH_COUNT_SQL, new Object[]{pid, "C", "H"}, (rs) -> {
            if (rs.next()) {
                return rs.getLong("total_count");
            }
            return 0L;
        });
    }

    /**
     * @param entityNumber 表名
     * @param filter       查询条件
     * @return
     */
    public static Map<String, Long> getStartExecTaskId(String entityNumber, String filter) {
        // The javadoc calls entityNumber the table name, and filter is raw SQL; the empty array
        // means nothing is bound.
        return HRDBUtil.query(DBRoute.of("hmp"),
                String.format(QUERY_EXECTASK_MIN_MAX_SQL, entityNumber, filter),
                new Object[]{},
                (rs) -> {
                    Map<String, Long> resultMap = Maps.newHashMap();
                    // With no matching rows, MIN/MAX are NULL and getLong gives 0, so the map then
                    // holds startId=0 and endId=0.
                    if (rs.next()) {
                        resultMap.put("startId", rs.getLong("min_id"));
                        resultMap.put("endId", rs.getLong("max_id"));
                    }
                    return resultMap;
                });
    }

    /**
     * 获取初始化任务对象，通过任务批id
     * @param taskId
     * @return
     */
    public static DynamicObject getInitExecTaskByTaskId(Long taskId) {
        QFilter qFilter = new QFilter("batchnumber", "=", taskId);
        // Restricts the lookup to parent tasks (pid 0) of that batch.
        qFilter.and(new QFilter("pid", "=", 0L));
        // When several parents share a batch, descending start time makes queryOne return the most
        // recently started one.
        return SERVICE_HELPER.queryOne(EXEC_TASK_FIELDS, qFilter.toArray(), "taskstarttime desc");
    }

}
