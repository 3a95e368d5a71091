/*
 * Reads, writes and re-links initialization tasks of the hric_inittask entity through one shared
 * HRBaseServiceHelper. Most queries add two shared filters that hide status Z tasks and keep only
 * top-level tasks. updateTaskFinish and updateTaskNegative save a task, move its parent plan
 * through InitPlanServiceHelper, then find post tasks through the t_hric_pretask link table,
 * switch them between A and B, and queue notification messages. The rollback helpers invert
 * pretask links into a pre-to-post map, gather every task reachable from given tasks and choose
 * each task's status after rollback. setTaskLock runs a business callback while holding one
 * distributed lock per task.
 */
package kd.hrmp.hric.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.NoParamConsumer;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;
import kd.hrmp.hric.common.util.ConvertUtils;

public class InitTaskServiceHelper {

    /**
     * Shared by every read and write in this class, so all of them target the hric_inittask
     * entity.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_inittask");
    private static Log LOG = LogFactory.getLog(InitTaskServiceHelper.class);

    /**
     * Status Z marks tasks still to be generated, as getToBeGenerateInitTasks selects them; adding
     * this filter keeps such tasks out of most queries.
     */
    private static QFilter TOBEGENERATE_STATUS_QFILTER = new QFilter("taskstatus", "!=", "Z");
    /**
     * Keeps only top-level tasks; child tasks carry a non-zero parent id.
     */
    private static QFilter PARENT_TASK_QFILTER = new QFilter("parent", QCP.equals, 0);

    public static DynamicObject[] getInitTaskByPlan(long planId) {
        QFilter qFilter = new QFilter("belongplan", QCP.equals, planId);
        return serviceHelper.loadDynamicObjectArray(qFilter.and(TOBEGENERATE_STATUS_QFILTER).and(PARENT_TASK_QFILTER).toArray());
    }

    /**
     * The pattern has only a leading wildcard, so it matches numbers that end with the given text:
     * "001" matches "T-001" but not "001-T". Only the number field is fetched.
     */
    public static DynamicObject[] getTaskNumbersWithCurrPlan(String taskNumberPrefix) {
        List<QFilter> qFilterList = Lists.newArrayList();
        qFilterList.add(new QFilter("number", QCP.like, "%" + taskNumberPrefix));
        qFilterList.add(PARENT_TASK_QFILTER);
        return serviceHelper.query("number", qFilterList.toArray(new QFilter[0]));
    }

    public static DynamicObject[] getInitTaskByPlanList(List<Long> planIds) {
        QFilter qFilter = new QFilter("belongplan", QCP.in, planIds);
        return serviceHelper.loadDynamicObjectArray(qFilter.and(TOBEGENERATE_STATUS_QFILTER).and(PARENT_TASK_QFILTER).toArray());
    }

    /**
     * Types B and C together, with no parent filter, so child tasks are returned too; only the
     * requested properties are fetched.
     */
    public static DynamicObject[] getExecAndVerifyTaskByPlanIds(String selectProperties, List<Long> planIds) {
        QFilter[] qFilters = new QFilter("belongplan", QCP.in, planIds).and(new QFilter("tasktype", QCP.in, new String[]{"B", "C"}))
                .and(TOBEGENERATE_STATUS_QFILTER).toArray();
        return serviceHelper.query(selectProperties, qFilters);
    }

    /**
     * Fetches just id and taskstatus; an empty result becomes a zero-length array so callers can
     * loop without a null check.
     */
    public static DynamicObject[] getImplItemTaskByPlanIds(List<Long> planIds) {
        DynamicObject[] result = serviceHelper.query("id,taskstatus", new QFilter("belongplan", QCP.in, planIds)
                .and(new QFilter("tasktype", QCP.equals, "B")).and(TOBEGENERATE_STATUS_QFILTER).and(PARENT_TASK_QFILTER).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    public static DynamicObject[] getNonExecImplItemTaskByPlanIds(List<Long> planIds) {
        // The initfinish condition is nested inside the tasktype filter, so both must hold: type B
        // tasks whose initfinish is A are left out.
        DynamicObject[] result = serviceHelper.loadDynamicObjectArray(new QFilter("belongplan", QCP.in, planIds)
                .and(new QFilter("tasktype", QCP.equals, "B").and(new QFilter("initfinish", QCP.not_equals, "A"))).and(TOBEGENERATE_STATUS_QFILTER).and(PARENT_TASK_QFILTER).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    public static DynamicObject[] getTaskByPlanIds(List<Long> planIds) {
        List<String> taskType = Lists.newArrayList("B", "C");
        DynamicObject[] result = serviceHelper.loadDynamicObjectArray(new QFilter("belongplan", QCP.in, planIds)
                .and(new QFilter("tasktype", QCP.in, taskType)).and(TOBEGENERATE_STATUS_QFILTER).and(PARENT_TASK_QFILTER).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    public static DynamicObject[] getImplExecTaskByPlanIds(List<Long> planIds) {
        DynamicObject[] result = serviceHelper.loadDynamicObjectArray(new QFilter("belongplan", QCP.in, planIds)
                .and(new QFilter("tasktype", QCP.equals, "B")).and(TOBEGENERATE_STATUS_QFILTER).and(PARENT_TASK_QFILTER).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    /**
     * No parent filter here, so type C tasks at any level are returned.
     */
    public static DynamicObject[] getDataVerifyTaskByPlanIds(List<Long> planIds) {
        DynamicObject[] result = serviceHelper.loadDynamicObjectArray(new QFilter("belongplan", QCP.in, planIds)
                .and(new QFilter("tasktype", QCP.equals, "C")).and(TOBEGENERATE_STATUS_QFILTER).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    public static DynamicObject getTask(long id) {
        return serviceHelper.loadDynamicObject(new QFilter("id", QCP.equals, id));
    }

    public static DynamicObject getTask(String selectProperties, long id) {
        // queryOne by primary key fetches only the listed properties instead of the whole object.
        return serviceHelper.queryOne(selectProperties, id);
    }

    public static DynamicObject[] getTaskList(List<Long> ids) {
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter("id", QCP.in, ids).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    public static DynamicObject[] getTaskListContainSonTask(List<Long> ids) {
        // The two conditions are OR-ed, so the listed tasks come back together with one level of
        // their children.
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter("id", QCP.in, ids).or(new QFilter("parent", QCP.in, ids)).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * A post task is one whose pretask collection references this task: the link table keeps the
     * owning task in fid and the referenced task in fbasedataid. Ids go into a set to drop
     * repeats, then full objects are loaded by id. The id is a long, so only digits reach the SQL
     * text.
     */
    public static DynamicObject[] getPostTask(long id) {
        String sql = "select fid from t_hric_pretask where fbasedataid = " + id;
        Set<Long> idSet = new HashSet<>();
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = HRDBUtil.queryDataSet("hrmp_hric_pretask", new DBRoute(AppMetadataCache.getAppInfo("hric").getDbRoute()), sql, new Object[]{})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                idSet.add(row.getLong("fid"));
            }
        }
        return serviceHelper.loadDynamicObjectArray(idSet.toArray());
    }

    /**
     * Two paths by current status. A task in F goes back to A with both times cleared and
     * updatePreTask re-links its post tasks. Any other status becomes C with the end time stamped,
     * the parent plan moves forward, and post tasks whose pre tasks are all C or D are released.
     */
    public static Object updateTaskFinish(DynamicObject dynamicObject) {

        if (HRStringUtils.equals(dynamicObject.getString("taskstatus"), "F")) {
            dynamicObject.set("taskstatus", "A");
            dynamicObject.set("taskendtime", null);
            dynamicObject.set("taskbegintime", null);
            Object result = serviceHelper.updateOne(dynamicObject);
            // Runs after updateOne, so the task row is already saved when its post tasks are
            // re-linked.
            updatePreTask(dynamicObject);
            return result;
        }
        dynamicObject.set("taskstatus", "C");
        dynamicObject.set("taskendtime", new Date());
        Object result = serviceHelper.updateOne(dynamicObject);
        //更新父节点
        InitPlanServiceHelper.updateParentPlanStatusPositive("1", dynamicObject);
        // 更新单方向关联子节点
        updatePostTask(dynamicObject, "1", null);
        return result;
    }

    /**
     * 任务退回后处理状态为E的后置任务：
     * 1.前置任务中没有E、F状态任务的，重新开始处理并发送提醒
     * 2.从后置任务的前置任务中除去当前任务及等待中的任务，并把后置任务加入当前任务的前置任务
     *
     * @param dynamicObject
     */
    private static void updatePreTask(DynamicObject dynamicObject) {
        // Only post tasks in status E are handled below.
        DynamicObject[] postTask = getPostTask(dynamicObject.getLong("id"));
        List<DynamicObject> executeTasks = Arrays.asList(postTask).stream()
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), "E"))
                .collect(Collectors.toList());

        List<DynamicObject> executeTaskList = new ArrayList<>(executeTasks.size());
        for (DynamicObject dynTask : executeTasks) {
            DynamicObjectCollection dyPreTask = dynTask.getDynamicObjectCollection("pretask");
            // A post task stays a candidate only when none of its own pre tasks is in E or F; one
            // such pre task rules it out.
            boolean isStill = true;
            for (DynamicObject preTmpTaskBase : dyPreTask) {
                DynamicObject preTmpTask = preTmpTaskBase.getDynamicObject("fbasedataid");
                if (HRStringUtils.equals(preTmpTask.getString("taskstatus"), "E")
                        || HRStringUtils.equals(preTmpTask.getString("taskstatus"), "F")) {
                    isStill = false;
                    break;
                }
            }
            if (isStill) {
                executeTaskList.add(dynTask);
            }
        }
        List<InitMessageInfo> infoList = new ArrayList<>(executeTasks.size());
        DynamicObjectCollection dyPreTask = dynamicObject.getDynamicObjectCollection("pretask");
        // Ids of the current task's existing pre tasks; the E post tasks are appended later so
        // they become its pre tasks as well.
        List<Long> dyPreTaskIds = dyPreTask.stream().map(it -> it.getDynamicObject("fbasedataid"))
                .map(it -> it.getLong("id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(executeTaskList)) {
            for (DynamicObject executeTask : executeTaskList) {
                // A candidate whose own post tasks include a type B task not in A goes to F;
                // otherwise it goes to B. Post tasks that are all in A, or none at all, give B.
                List<DynamicObject> execPost = Arrays.asList(getPostTask(executeTask.getLong("id"))).stream()
                        .filter(task -> HRStringUtils.equals(task.getString("tasktype"), "B")
                                && !HRStringUtils.equals(task.getString("taskstatus"), "A"))
                        .collect(Collectors.toList());
                executeTask.set("taskstatus", CollectionUtils.isEmpty(execPost) ? "B" : "F");
                executeTask.set("taskendtime", null);
                executeTask.set("taskbegintime", new Date());
                InitMessageInfo info = MessageSendServiceHelper.buildTaskMessage(executeTask, ResManager.loadKDString("初始化任务状态更新提醒", "InitTaskServiceHelper_2", "hrmp-hric-business"),
                        ResManager.loadKDString("重要,必读!", "InitTaskServiceHelper_3", "hrmp-hric-business"),
                        String.format(Locale.ROOT, ResManager.loadKDString("您负责的%1$s状态已更新为%2$s，请前去处理", "InitTaskServiceHelper_5", "hrmp-hric-business"),
                                executeTask.getString("name"), ((ComboProp) executeTask.getDynamicObjectType().getProperty("taskstatus")).getItemByName(executeTask.getString("taskstatus"))));
                infoList.add(info);
            }
            // The current task is saved in the same batch as the candidates.
            executeTaskList.add(dynamicObject);
            serviceHelper.update(executeTaskList.toArray(new DynamicObject[0]));
        }
        for (DynamicObject executeTask : executeTasks) {
            List<DynamicObject> preTaskList = executeTask.getDynamicObjectCollection("pretask").stream()
                    .map(it -> it.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            // Rebuilds each E post task's pre task list without the current task and without pre
            // tasks in status A.
            DynamicObjectCollection exPre = new DynamicObjectCollection();
            preTaskList.forEach(task -> {
                if (task.getLong("id") != dynamicObject.getLong("id")
                        && !HRStringUtils.equals(task.getString("taskstatus"), "A")) {
                    exPre.add(task);
                }
            });
            // getMulCollection returns null for an empty list, which clears the pretask field.
            executeTask.set("pretask", getMulCollection(exPre, executeTask));
        }
        if (!CollectionUtils.isEmpty(executeTasks)) {
            dyPreTaskIds.addAll(executeTasks.stream().map(it -> it.getLong("id")).collect(Collectors.toList()));
            // Reloads the combined ids so the current task's new pretask rows hold full objects;
            // getMulCollection then keeps only those of type B.
            DynamicObject[] dyPre = InitTaskServiceHelper.getTaskList(dyPreTaskIds);
            dynamicObject.set("pretask", getMulCollection(Arrays.asList(dyPre), dynamicObject));
            // Saved in one batch with the E tasks, after the first batch, so the re-linked pretask
            // values are written last.
            executeTasks.add(dynamicObject);
            serviceHelper.update(executeTasks.toArray(new DynamicObject[0]));
        }
        // Messages are stored only after both saves.
        if (!CollectionUtils.isEmpty(infoList)) {
            MessageSendServiceHelper.saveMessage(infoList);
        }
    }

    /**
     * 构建前置任务多选基础资料集合，只保留实施任务
     *
     * @param dynList
     * @param task
     *
     * @return
     */
    private static Object getMulCollection(List<DynamicObject> dynList, DynamicObject task) {
        // Returns null rather than an empty collection for empty input; callers put the value
        // straight into the pretask field.
        if (CollectionUtils.isEmpty(dynList)) {
            return null;
        }
        MulBasedataDynamicObjectCollection mulCollection = new MulBasedataDynamicObjectCollection();
        dynList.forEach(dyn -> {
            if (HRStringUtils.equals(dyn.getString("tasktype"), "B")) {
                // Each row uses the pretask collection's own row type; slot 0 is set to null and
                // slot 1 holds the referenced task, the same slot dealPreTask reads with get(1).
                DynamicObject dynamicObject = new DynamicObject(task.getDynamicObjectCollection("pretask").getDynamicObjectType());
                dynamicObject.set(0, null);
                dynamicObject.set(1, dyn);
                mulCollection.add(dynamicObject);
            }
        });
        return mulCollection;
    }

    /**
     * Moves the task back to B with its end time cleared, moves parent plans back, then re-checks
     * post tasks; itemId decides which message a post task dropping to A receives.
     */
    public static Object updateTaskNegative(DynamicObject dynamicObject, Long itemId) {

        dynamicObject.set("taskstatus", "B");
        dynamicObject.set("taskendtime", null);
        Object result = serviceHelper.updateOne(dynamicObject);
        //更新父节点
        InitPlanServiceHelper.batchUpdateParentPlanStatusNegative(new DynamicObject[]{dynamicObject});
        // 更新单方向关联子节点
        updatePostTask(dynamicObject, "1", itemId);
        return result;
    }

    public static void updateTaskInfo(DynamicObject[] dys) {

        // Null or empty input does nothing.
        if (ObjectUtils.isEmpty(dys)) {
            return;
        }
        serviceHelper.update(dys);

    }

    public static DynamicObject[] getSubPlanTask(long id) {

        // Same filters as getInitTaskByPlan, passed as separate filters instead of one combined
        // filter.
        return serviceHelper.loadDynamicObjectArray(new QFilter("belongplan", QCP.equals, id), TOBEGENERATE_STATUS_QFILTER, PARENT_TASK_QFILTER);
    }

    public static DynamicObject getPlanTaskByPlanNumber(String number) {
        // Matches on the task number alone, with no status or parent filter.
        return serviceHelper.loadDynamicObject(new QFilter("number", QCP.equals, number));
    }

    /**
     * 更新所有后置任务的状态
     *
     * @param task      当前任务
     * @param direction 更新方向 1-正向
     */
    public static void updatePostTask(DynamicObject task, String direction, Long itemId) {
        // Post tasks are loaded before the switch, so any direction other than "1" loads them and
        // then does nothing.
        DynamicObject[] postTasks = getPostTask(task.getLong("id"));
        switch (direction) {
            case "1":
                updatePostTaskPositive(postTasks, itemId);
                break;
            default:
                break;
        }
    }

    /**
     * 正向推动任务状态改变的所有后置任务
     *
     * @param tasks 所有后置任务
     */
    private static void updatePostTaskPositive(DynamicObject[] tasks, Long itemId) {

        // Each post task is checked against its pre tasks. In A with every pre task C or D it
        // moves to B with a begin time and gets a processing message. In B with any pre task not C
        // or D it drops to A with its begin time cleared. Other combinations stay as they are.
        DynamicObjectCollection statusChangeTasks = new DynamicObjectCollection();
        List<InitMessageInfo> infoList = new ArrayList<>();
        for (DynamicObject postTask : tasks) {
            boolean validatePreTaskAllFinish = validatePreTaskAllFinish(postTask);
            if ("A".equals(postTask.getString("taskstatus")) && validatePreTaskAllFinish) {
                postTask.set("taskstatus", "B");
                postTask.set("taskbegintime", new Date());
                statusChangeTasks.add(postTask);
                buildInfo(postTask, infoList, Boolean.TRUE);
            } else if ("B".equals(postTask.getString("taskstatus")) && !validatePreTaskAllFinish) {
                postTask.set("taskstatus", "A");
                postTask.set("taskbegintime", null);
                statusChangeTasks.add(postTask);
                // With no itemId the plain waiting message goes out; with an itemId only tasks
                // whose implitemrel differs from it get a message, and tasks of that item get
                // none.
                if (null == itemId) {
                    buildInfo(postTask, infoList, Boolean.FALSE);
                } else if (null == itemId || itemId != postTask.getDynamicObject("implitemrel").getLong("id")) {
                    buildNoPassInfo(postTask, infoList);
                }
            }
        }
        if (!CollectionUtils.isEmpty(statusChangeTasks)) {
            // Once any task changed, the whole array is saved, unchanged tasks included.
            serviceHelper.update(tasks);
        }
        if (!CollectionUtils.isEmpty(infoList)) {
            MessageSendServiceHelper.saveMessage(infoList);
        }

    }

    /**
     * Always the waiting text, the same as buildInfo with false.
     */
    private static void buildNoPassInfo(DynamicObject postTask, List<InitMessageInfo> infoList) {
        InitMessageInfo info = MessageSendServiceHelper.buildTaskMessage(postTask, ResManager.loadKDString("初始化任务状态更新提醒", "InitTaskServiceHelper_2", "hrmp-hric-business"),
                ResManager.loadKDString("重要,必读!", "InitTaskServiceHelper_3", "hrmp-hric-business"),
                String.format(Locale.ROOT, ResManager.loadKDString("您负责的%s状态已更新为等待中，请等待", "InitTaskServiceHelper_1", "hrmp-hric-business"), postTask.getString("name")));
        infoList.add(info);
    }

    /**
     * true picks the processing text and false the waiting text; the title and tag texts are the
     * same for both.
     */
    private static void buildInfo(DynamicObject postTask, List<InitMessageInfo> infoList, boolean isFinish) {
        String content = "";
        if (isFinish) {
            content = String.format(Locale.ROOT, ResManager.loadKDString("您负责的%s状态已更新为处理中，请前去处理", "InitTaskServiceHelper_0", "hrmp-hric-business"), postTask.getString("name"));
        } else {
            content = String.format(Locale.ROOT, ResManager.loadKDString("您负责的%s状态已更新为等待中，请等待", "InitTaskServiceHelper_1", "hrmp-hric-business"), postTask.getString("name"));
        }
        InitMessageInfo info = MessageSendServiceHelper.buildTaskMessage(postTask, ResManager.loadKDString("初始化任务状态更新提醒", "InitTaskServiceHelper_2", "hrmp-hric-business"),
                ResManager.loadKDString("重要,必读!", "InitTaskServiceHelper_3", "hrmp-hric-business"),
                content);
        infoList.add(info);
    }

    /**
     * 验证前置任务是否完成
     *
     * @param task
     * @return
     */
    private static boolean validatePreTaskAllFinish(DynamicObject task) {
        // An empty pretask collection returns true, so a task with no pre tasks counts as ready.
        // Every pre task must be in C or D.
        DynamicObjectCollection preTasks = task.getDynamicObjectCollection("pretask");

        for (DynamicObject preTask : preTasks) {
            DynamicObject dynamicObject = preTask.getDynamicObject("fbasedataid");
            if (!"C".equals(dynamicObject.getString("taskstatus")) && !"D".equals(dynamicObject.getString("taskstatus"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 处理前置任务
     *
     * @param dyc 任务
     */
    public static void dealPreTask(DynamicObject dyc) {

        // Trims the pretask collection in memory without saving. Type B in A or E and type C in A
        // get filtered; other states of B and C clear the field, and other task types are left
        // alone.
        String taskStatus = dyc.getString("taskstatus");
        String taskType = dyc.getString("tasktype");
        DynamicObjectCollection preTasks = dyc.getDynamicObjectCollection("pretask");
        if (HRStringUtils.equals(taskType, "B")) {
            if (HRStringUtils.equals(taskStatus, "A")) {
                dealPreTask(taskStatus, preTasks);
            } else if (HRStringUtils.equals(taskStatus, "E")) {
                dealPreTask(taskStatus, preTasks);
            } else {
                dyc.set("pretask", null);
            }
        } else if (HRStringUtils.equals(taskType, "C")) {
            if (HRStringUtils.equals(taskStatus, "A")) {
                dealPreTask(taskStatus, preTasks);
            } else {
                dyc.set("pretask", null);
            }
        }
    }

    private static void dealPreTask(String taskStatus, DynamicObjectCollection preTasks) {
        // In A, pre tasks in C are removed and unfinished ones stay; in any other status only pre
        // tasks in F or E stay. Pre tasks in B, C and F give B and F under A, and F alone under E.
        if (CollectionUtils.isEmpty(preTasks)) {
            return;
        }
        // A raw ListIterator allows remove() while walking the collection.
        ListIterator iter = preTasks.listIterator();
        while (iter.hasNext()) {
            // Slot 1 of each row holds the referenced task, the slot getMulCollection fills.
            DynamicObject dyc = (DynamicObject) ((DynamicObject) iter.next()).get(1);
            String preTaskStatus = dyc.getString("taskstatus");
            if (HRStringUtils.equals(taskStatus, "A")) {
                if (HRStringUtils.equals(preTaskStatus, "C")) {
                    iter.remove();
                }
            } else {
                if (!HRStringUtils.equals(preTaskStatus, "F") && !HRStringUtils.equals(preTaskStatus, "E")) {
                    iter.remove();
                }
            }
        }
    }

    public static boolean existTask(long taskId, String status) {
        // Id zero returns false without querying.
        if (taskId == 0L) {
            return false;
        }
        QFilter idEqQFilter = new QFilter("id", QCP.equals, taskId);
        QFilter statusQfilter = new QFilter("taskstatus", QCP.equals, status);
        return serviceHelper.isExists(idEqQFilter.and(statusQfilter));
    }


    // 直接后置任务中是否存在实施任务
    private static boolean existExecPostTask(List<DynamicObject> postTasks) {
        // True when any task is type B; a null or empty list gives false. The loop does not stop
        // early, and the result is the same.
        boolean isExist = false;
        if (!CollectionUtils.isEmpty(postTasks)) {
            for (DynamicObject task : postTasks) {
                if (HRStringUtils.equals(task.getString("tasktype"), "B")) {
                    isExist = true;
                }
            }
        }
        return isExist;
    }

    public static List<DynamicObject> getPostTaskListByPlan(DynamicObject[] taskList) {
        // taskList must not be empty, since the plan is read from its first task. Returns null
        // when that plan has no structnumber.
        DynamicObject plan = taskList[0].getDynamicObject("belongplan");
        String structNumber = plan.getString("structnumber");
        if (HRStringUtils.isEmpty(structNumber)) {
            return null;
        }
        // The root plan's structnumber is the text before the first "!", e.g. "P1!P2!P3" gives
        // "P1"; tasks of every plan under that root are mapped.
        String globalStructNumber = structNumber.split("!")[0];
        DynamicObject[] sonPlans = InitPlanServiceHelper.getAllSonPlans(globalStructNumber);
        List<Long> planIds = Arrays.stream(sonPlans).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // 获取所有子计划上的实施任务和核对任务
        DynamicObject[] allTasks = getExecAndVerifyTaskByPlanIds("id,pretask,taskstatus", planIds);
        Map<Long, List<DynamicObject>> postTaskMap = getPostTaskMap(allTasks);
        // 获取所有子节点包括自身
        List<DynamicObject> postTasks = getDistinctTaskList(taskList, postTaskMap);
        return postTasks;
    }

    /**
     * 获取后置任务map
     *
     * @param tasks
     * @return
     */
    public static Map<Long, List<DynamicObject>> getPostTaskMap(DynamicObject[] tasks) {
        // Inverts pretask links: the key is a pre task id (fbasedataid_id) and the value lists the
        // tasks that name it. A task with pre tasks X and Y is listed under both keys; a task
        // without pre tasks adds nothing.
        Map<Long, List<DynamicObject>> postTaskMap = Maps.newHashMap();
        // 前置任务加入postMap
        Arrays.stream(tasks).forEach(dyn -> {
            DynamicObjectCollection preTasks = dyn.getDynamicObjectCollection("pretask");
            if (!CollectionUtils.isEmpty(preTasks)) {
                preTasks.forEach(task -> {
                    // computeIfAbsent creates the list the first time an id is seen, so the next
                    // line can always add to it.
                    postTaskMap.computeIfAbsent(task.getLong("fbasedataid_id"), k -> new ArrayList<>());
                    postTaskMap.get(task.getLong("fbasedataid_id")).add(dyn);
                });
            }
        });
        return postTaskMap;
    }


    /**
     * 获取回滚后的状态
     *
     * @param task
     * @param rollBackTaskIdList
     * @param postMap
     * @return
     */
    public static String getAfterStatus(DynamicObject task, List<Long> rollBackTaskIdList, Map<Long, List<DynamicObject>> postMap) {

        // Type C always returns A. Type B returns E when a direct post task is type B; otherwise F
        // when any of its pre tasks is in the rollback list, else B. Other types return "". A B
        // task with only type C post tasks and a rolled-back pre task gives F.
        String taskType = task.getString("tasktype");
        String afterStatus = task.getString("taskstatus");
        // 核对任务直接设置
        if (HRStringUtils.equals(taskType, "C")) {
            afterStatus = "A";
            return afterStatus;
        }
        // 实施项
        if (HRStringUtils.equals(taskType, "B")) {
            // 直接后置任务
            List<DynamicObject> postTasks = postMap.get(task.getLong("id"));
            if (existExecPostTask(postTasks)) {
                afterStatus = "E";
            } else {
                afterStatus = "F";

                if (!isPreTaskNeedRollback(task, rollBackTaskIdList)) {
                    afterStatus = "B";
                }
            }
            return afterStatus;
        }
        return "";
    }

    /**
     * 任务是否需要退回
     *
     * @param task
     * @param rollBackTaskIdList
     * @return
     */
    private static boolean isPreTaskNeedRollback(DynamicObject task, List<Long> rollBackTaskIdList) {
        // Stops at the first pre task id found in the list; an empty pretask collection gives
        // false.
        DynamicObjectCollection preTasks = task.getDynamicObjectCollection("pretask");
        boolean preTaskNeedRollback = false;
        for (DynamicObject preTask : preTasks) {
            if (rollBackTaskIdList.contains(preTask.getLong("fbasedataid_id"))) {
                preTaskNeedRollback = true;
                break;
            }
        }
        return preTaskNeedRollback;
    }


    /**
     * 获取实施任务的所有子节点，去重
     */
    private static List<DynamicObject> getDistinctTaskList(DynamicObject[] taskList, Map<Long, List<DynamicObject>> postTaskMap) {
        // Keeps input order: each input task is followed by its descendants depth-first, skipping
        // ids already added. For links A to B to C and input [A, C] the result is [A, B, C].
        List<DynamicObject> postTasks = new ArrayList<>();
        Set<Long> idSet = new HashSet<>();
        Arrays.stream(taskList).forEach(task -> {
            if (!idSet.contains(task.getLong("id"))) {
                postTasks.add(task);
                idSet.add(task.getLong("id"));
                // 获取任务子节点
                List<DynamicObject> postTaskList = getPostTasks(postTaskMap, task);
                postTaskList.stream().forEach(ppostTask -> {
                    if (!idSet.contains(ppostTask.getLong("id"))) {
                        postTasks.add(ppostTask);
                        idSet.add(ppostTask.getLong("id"));
                    }
                });
            }
        });
        return postTasks;
    }

    private static List<DynamicObject> getPostTasks(Map<Long, List<DynamicObject>> postTaskMap, DynamicObject task) {
        // Depth-first: each post task is added, then its own descendants. A task reached by two
        // paths appears twice, and getDistinctTaskList drops the repeat.
        List<DynamicObject> tasks = new ArrayList<>();
        List<DynamicObject> postTasks = postTaskMap.get(task.getLong("id"));
        if (CollectionUtils.isEmpty(postTasks)) {
            return tasks;
        }
        postTasks.forEach(postTask -> {
            tasks.add(postTask);
            List<DynamicObject> ppostTasks = getPostTasks(postTaskMap, postTask);
            if (!CollectionUtils.isEmpty(ppostTasks)) {
                tasks.addAll(ppostTasks);
            }
        });
        return tasks;
    }

    /**
     * 保存需要回滚的任务
     *
     * @param tasks
     */
    public static void saveRollbackTasks(DynamicObject[] tasks) {
        // Saves the tasks first, then moves their parent plans back.
        serviceHelper.save(tasks);
        // 修改父计划状态
        InitPlanServiceHelper.batchUpdateParentPlanStatusNegative(tasks);
    }

    public static DynamicObject getTotalPlanForTask(DynamicObject task) {
        // belongplan may be held as a loaded object or only as its id; both forms give the plan
        // id.
        Long planId = task.get("belongplan") instanceof DynamicObject ? task.getDynamicObject("belongplan").getLong("id") : task.getLong("belongplan");
        DynamicObject plan = InitPlanServiceHelper.getPlansById(planId);
        String structNumber = plan.getString("structnumber");
        // The root is the text before the first "!"; when "!" is absent or at position 0 the whole
        // string is used, e.g. "P1!P2" gives "P1".
        int index = structNumber.indexOf('!');
        if (index > 0) {
            structNumber = structNumber.substring(0, index);
        }
        return InitPlanServiceHelper.getPlanByStructNumber(structNumber);
    }

    public static void saveInitTasks(DynamicObject[] tasks) {
        if (ObjectUtils.isEmpty(tasks)) {
            return;
        }
        serviceHelper.save(tasks);
    }

    public static DynamicObject[] getInitTaskByBelongPlanIds(List<Long> implItemPlanIds) {
        // Leaves out type A tasks, status Z and child tasks; a null result becomes an empty array.
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter("belongplan", QCP.in, implItemPlanIds)
                .and(new QFilter("tasktype", QCP.not_equals, "A"))
                .and(TOBEGENERATE_STATUS_QFILTER).and(PARENT_TASK_QFILTER).toArray());
        if (Objects.isNull(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 构建dlock 锁
     *
     * @param tasks
     * @return
     */
    private static List<DLock> createDLockList(DynamicObject[] tasks) {
        // One lock per task, keyed by fixed text plus the task id, in the same order as the array
        // so lock i belongs to task i.
        if (HRArrayUtils.isEmpty(tasks)) {
            return new ArrayList<>(0);
        }
        List<DLock> dLocks = new ArrayList<>(tasks.length);
        Arrays.stream(tasks).forEach(dyn -> dLocks.add(DLock.create("task_processing_lock" + dyn.getLong("id"))));
        return dLocks;
    }

    /**
     * 互斥锁 加锁 同一个任务所有多人处理，加锁就行了，无关是哪个人.任务id相同就互斥
     *
     * @param tasks         任务
     * @param noParamConsumer 业务方法
     */
    public static void setTaskLock(DynamicObject[] tasks, HRICErrorEnum errorEnum, NoParamConsumer noParamConsumer) {
        // Each lock is tried once without waiting, in array order; the first busy lock throws
        // TASK_IN_PROCESSING_ERROR naming that task. The callback runs only when every lock is
        // held. KDHricException passes through unchanged and any other exception is wrapped with
        // errorEnum.
        List<DLock> dLockList = createDLockList(tasks);
        try {
            for (int i = 0; i < dLockList.size(); i++) {
                if (!dLockList.get(i).tryLock()) {
                    throw new KDHricException(HRICErrorEnum.TASK_IN_PROCESSING_ERROR, tasks[i].getString("name"));
                }
            }
            noParamConsumer.accept();
        } catch (KDHricException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new KDHricException(ex, errorEnum);
        } finally {
            // Every lock created is closed, tried or not, and a failed close is only logged so the
            // remaining locks still close.
            dLockList.forEach(dLock -> {
                try {
                    dLock.close();
                } catch (Exception e) {
                    LOG.error(e);
                }
            });
        }
    }

    /**
     * 获取计划下状态是待生成的任务
     *
     * @param id
     * @return
     */
    public static List<DynamicObject> getToBeGenerateInitTasks(Long id) {
        // Selects status Z tasks of one plan with four fields; an empty result becomes an empty
        // list.
        QFilter statusQFilter = new QFilter("taskstatus", QCP.equals, "Z");
        DynamicObject[] dys = serviceHelper.query("id,name,implitemrel,taskstatus", new QFilter("belongplan", QCP.equals, id).and(statusQFilter).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new ArrayList<>();
        }
        return ConvertUtils.transferArrayToList(dys);
    }

    /**
     * 批量删除任务
     *
     * @param ids
     */
    public static void batchDelTask(List<Long> ids) {
        // Null or empty ids return early, so no delete runs without an id filter.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        QFilter idQFilter = new QFilter("id", QCP.in, ids);
        serviceHelper.deleteByFilter(idQFilter.toArray());
    }

    public static DynamicObject[] getTaskCountByImplItems(List<Long> ids) {
        // Returns the status and parent of the type B tasks for the given items, child tasks
        // included; any counting is left to the caller.
        return serviceHelper.query("taskstatus,parent", new QFilter("implitemrel", QCP.in, ids).and("tasktype", QCP.equals, "B").toArray());
    }

}
