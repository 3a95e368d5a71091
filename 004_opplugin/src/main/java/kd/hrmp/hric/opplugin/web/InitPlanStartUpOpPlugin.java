/*
 * Starts an initialization plan on the "startup" operation by generating its tasks, linking
 * predecessor tasks, saving everything and queuing messages plus an async job. In plan-config mode
 * ("A") it closes the plan's existing plan-setting tasks and makes one plan-config task per loaded
 * plan. In the other mode it builds execute tasks from the plan's item entries, plus child tasks
 * for composite items and, in collaboration mode, verify tasks. Predecessor items with no task
 * anywhere get placeholder tasks with status "Z" on the master plan; placeholders this plan covers
 * are reused or deleted. All helpers share instance fields filled during generateTask, so lookups
 * must be loaded before handlePreImplItem and getTaskId run.
 */
package kd.hrmp.hric.opplugin.web;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;
import kd.hrmp.hric.bussiness.service.AsyncTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.MessageSendServiceHelper;
import kd.hrmp.hric.common.InitMessageInfoBuilder;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.constants.msg.PlanMsgEnum;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.opplugin.validator.InitPlanStartUpOpValidator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;

public class InitPlanStartUpOpPlugin extends HRDataBaseOp {

    private static Log LOG = LogFactory.getLog(InitPlanStartUpOpPlugin.class);
    /**
     * Localized labels appended to task names, and message titles and templates; the templates
     * take the plan person's name first and the task name second.
     */
    private String PLAN_CONFIG = ResManager.loadKDString("计划配置", "InitPlanStartUpOpPlugin_0", "hrmp-hric-opplugin");
    private String EXECUTE = ResManager.loadKDString("执行", "InitPlanStartUpOpPlugin_1", "hrmp-hric-opplugin");
    private String VERIFICATION = ResManager.loadKDString("验证", "InitPlanStartUpOpPlugin_2", "hrmp-hric-opplugin");
    private String MESSAGE_TITLE = ResManager.loadKDString("初始化待办任务通知", "InitPlanStartUpOpPlugin_3", "hrmp-hric-opplugin");

    private String MESSAGE_CONTENT_ONE = ResManager.loadKDString("%1$s给您分配了一个计划配置任务%2$s", "InitPlanStartUpOpPlugin_4", "hrmp-hric-opplugin");
    private String MESSAGE_CONTENT_TWO = ResManager.loadKDString("%1$s给您分配了一个实施项执行任务%2$s", "InitPlanStartUpOpPlugin_5", "hrmp-hric-opplugin");
    private String MESSAGE_CONTENT_THREE = ResManager.loadKDString("%1$s给您分配了一个数据验证任务%2$s", "InitPlanStartUpOpPlugin_6", "hrmp-hric-opplugin");
    private String MESSAGE_TAG = ResManager.loadKDString("重要,必读!", "InitPlanStartUpOpPlugin_7", "hrmp-hric-opplugin");

    private String TOBEGENERATE_TIP = ResManager.loadKDString("（待生成）", "InitPlanStartUpOpPlugin_8", "hrmp-hric-opplugin");

    private String EXCEPTION_TIP1 = ResManager.loadKDString("%1$s[%2$s]任务没有关联实施项，请修复数据后重新启动。", "InitPlanStartUpOpPlugin_9", "hrmp-hric-opplugin");

    private String EXCEPTION_TIP2 = ResManager.loadKDString("待生成任务[%1$s]没有关联实施项，请修复数据后重新启动。", "InitPlanStartUpOpPlugin_10", "hrmp-hric-opplugin");

    /**
     * Fields read and then rewritten by updatePlanStatus.
     */
    private static final String QUERY_FIELDS = "id,planstatus,startuptime";

    /**
     * Tasks of every implementation-item plan under the same master struct number, loaded by
     * getImplItemInitTasks and read by handlePreImplItem and getNeedUpdateTask.
     */
    private DynamicObject[] implItemInitTasks;
    private DynamicObject[] implItemPlanDys;
    /**
     * Biz sub areas of those implementation-item plans, i.e. areas already started by some plan
     * under the master.
     */
    private Set<Long> masterPlanStartedBizSubAreaIds = new HashSet<>();
    private Set<Long> curPlanBizsubareaIdSet = new HashSet<>();

    private List<DynamicObject> currInitTasks = new ArrayList<>();
    /**
     * Placeholders created in this run, keyed by impl item id so that entries needing the same
     * predecessor item share one placeholder; saved separately from currInitTasks.
     */
    private Map<Long, DynamicObject> toBeGenerateInitTasks = new HashMap<>();
    private List<DynamicObject> curMasterPlanToBeGenTaskList = new ArrayList<>();
    private List<String> taskNumbers = new ArrayList<>();
    private List<Long> parentPlanIds = new ArrayList<>();
    /**
     * Placeholder ids to delete before saving: ones whose id a new execute task took over and ones
     * whose sub area the started plan covers.
     */
    private List<Long> needDelToBeGenTaskIds = new ArrayList<>();
    /**
     * Only the covered-sub-area placeholders; existing waiting tasks must drop these from their
     * predecessor lists.
     */
    private List<Long> needDelPreTaskIds = new ArrayList<>();
    /**
     * Existing tasks whose predecessor list was shortened, saved through updateTaskInfo.
     */
    private List<DynamicObject> needUpdateTasks = new ArrayList<>();

    private DynamicObject firstPlan;
    private Set<Long> masterPlanBizSubAreaIds = new HashSet<>();
    private String masterPlanStructNumber;
    /**
     * One timestamp shared by every task built in the run, so accept, create and begin times
     * match.
     */
    private Date curDate = new Date();
    private long curUserId = RequestContext.get().getCurrUserId();
    /**
     * FIFO pool of pre-generated task ids consumed by getTaskId, verify tasks and child tasks.
     */
    private Queue<Long> idQueue = new LinkedList();

    ICooperativeDomainService iSystemParamDomainService =
            ServiceFactory.getService(ICooperativeDomainService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitPlanStartUpOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        long beginTime = System.currentTimeMillis();
        DynamicObject[] dys = e.getDataEntities();
        if (ObjectUtils.isEmpty(dys)) {
            return;
        }
        // Only the first selected plan is processed, and only for the "startup" key; any other key
        // just logs the elapsed time.
        if (HRStringUtils.equals(e.getOperationKey(), "startup")) {
            generateTask(dys[0]);
        }
        long endTime = System.currentTimeMillis();
        LOG.info("[HRIC] Init plan start take up time：{}ms", endTime - beginTime);
    }

    private void generateTask(DynamicObject dyc) {
        // The master struct number is the first "!"-separated segment, e.g. "P01!P01-2!P01-2-1"
        // gives "P01"; the master plan's sub areas feed the predecessor checks in
        // handlePreImplItem.
        masterPlanStructNumber = Splitter.on("!").trimResults().splitToList(dyc.getString("structnumber")).get(0);
        firstPlan = InitPlanServiceHelper.getMasterPlanByStructNumber(masterPlanStructNumber);
        recordMasterPlanBizSubAreaIds();

        List<InitMessageInfo> messageInfos = new ArrayList<>();
        // Plan-config mode fills messageInfos while building tasks; execute mode leaves them to
        // buildMessageInfo.
        if (HRStringUtils.equals(dyc.getString("configmode"), "A")) { // 计划配置模式
            generatePlanConfigTask(dyc, messageInfos);
        } else {
            // 实施项执行模式
            generateItemExecuteTask(dyc);
            // 更改拆分批次任务中，子子计划设定任务状态
            changeSubPanSplitTaskStatus(dyc);
            // 初始化前置任务
            preInitTaskInit();
        }

        // With no new tasks nothing is persisted: plan statuses, deletions, messages and the async
        // job are all skipped.
        if (ObjectUtils.isEmpty(currInitTasks)) {
            return;
        }
        // 更新主计划，子计划计划状态
        updatePlanStatus();
        // 删除待生成任务
        InitTaskServiceHelper.batchDelTask(needDelToBeGenTaskIds);
        // 保存任务
        InitTaskServiceHelper.saveInitTasks(currInitTasks.toArray(new DynamicObject[currInitTasks.size()]));
        // Placeholders from handlePreImplItem belong to the master plan and are saved next to the
        // new tasks they precede.
        InitTaskServiceHelper.saveInitTasks(toBeGenerateInitTasks.values().toArray(new DynamicObject[toBeGenerateInitTasks.size()]));
        // 更新任务信息，主要是处理前置任务问题
        InitTaskServiceHelper.updateTaskInfo(needUpdateTasks.toArray(new DynamicObject[needUpdateTasks.size()]));
        // 发送消息
        buildMessageInfo(messageInfos);
        // Messages are built only after the saves above, since buildMessageInfo reloads the new
        // top-level tasks by id.
        MessageSendServiceHelper.saveMessage(messageInfos);
        // 触发异步任务
        AsyncTaskServiceHelper.startJob();
    }

    private void buildMessageInfo(List<InitMessageInfo> messageInfos) {
        // Child tasks of composite items have a parent and get no message; the top-level ones are
        // reloaded so the message uses the saved rows.
        List<Long> ids = currInitTasks.stream().filter(task -> task.getDynamicObject("parent") == null)
                .map(it -> it.getLong("id")).collect(Collectors.toList());

        DynamicObject[] taskList = InitTaskServiceHelper.getTaskList(ids);
        // currInitTasks is non-empty here because generateTask returns early otherwise; in execute
        // mode its first task belongs to the started plan.
        DynamicObject plan = InitPlanServiceHelper.getPlansById(currInitTasks.get(0).getLong("belongplan"));
        Arrays.stream(taskList).forEach(task -> {
            // Plan-config tasks (type "A") are skipped because generatePlanConfigTask already
            // queued their messages.
            if (!HRStringUtils.equals(task.getString("tasktype"), "A")) {
                List<Long> receivers = new ArrayList<>();
                receivers.add(task.getDynamicObject("taskleader").getLong("id"));
                DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");

                InitMessageInfo info = new InitMessageInfoBuilder().buildReceivers(receivers)
                        .buildSenderName(currentUser.getString("name"))
                        .buildSenderId(currentUser.getLong("id"))
                        .buildEntityName("hric_inittaskform")
                        .buildEntityId(task.getLong("id"))
                        .buildContent(buildContent(task, plan))
                        .buildTitle(MESSAGE_TITLE)
                        .buildTag(MESSAGE_TAG)
                        .build();
                messageInfos.add(info);
            }

        });

    }

    private String buildContent(DynamicObject task, DynamicObject plan) {
        // Type "B" gets the execute text; any other type reaching here, such as verify type "C",
        // gets the verification text.
        if (HRStringUtils.equals(task.getString("tasktype"), "B")) {
            return String.format(Locale.ROOT, MESSAGE_CONTENT_TWO, plan.getDynamicObject("planperson").getString("name"), task.getString("name"));
        } else {
            return String.format(Locale.ROOT, MESSAGE_CONTENT_THREE, plan.getDynamicObject("planperson").getString("name"), task.getString("name"));
        }
    }


    /**
     * 拆分批次启动
     * 拆分批次生成实施项执行任务时，更改子子划设定任务状态
     *
     * @param dyc
     */
    private void changeSubPanSplitTaskStatus(DynamicObject dyc) {
        // The split-batch plan is matched by its number; a found plan-setting task is closed with
        // status "C" and an end time and saved at once, separate from the later batch saves.
        String number = dyc.getString("number");
        // 查找子子计划设定任务
        DynamicObject planTask = InitTaskServiceHelper.getPlanTaskByPlanNumber(number);
        if (ObjectUtils.isEmpty(planTask)) {
            return;
        }
        planTask.set("taskstatus", "C");
        planTask.set("taskendtime", new Date());
        InitTaskServiceHelper.updateTaskInfo(new DynamicObject[]{planTask});
    }

    /**
     * 初始化前置任务
     */
    private void preInitTaskInit() {
        // Links predecessors between execute tasks created in this run; handlePreImplItem skips
        // predecessor items that are entries of the same plan, so those links are added here once
        // every task has an id.
        List<ImmutableTriple<Long, Long, List<Long>>> taskTriple = new ArrayList<>();
        // Keyed by task id; child tasks (non-null parent) and verify tasks are excluded.
        Map<Long, DynamicObject> initTastMap = currInitTasks.stream().
                filter(task -> HRStringUtils.equals(task.getString("tasktype"), "B"))
                .filter(task -> task.getDynamicObject("parent") == null)
                .collect(Collectors.toMap(task -> task.getLong("id"), task -> task, (k1, k2) -> k1));
        initTastMap.entrySet().stream().forEach(entry -> {
            DynamicObject implItem = entry.getValue().getDynamicObject("implitemrel");
            long implItemId = implItem.getLong("id");
            DynamicObjectCollection preImplItem = implItem.getDynamicObjectCollection("mulfrontimpl");
            if (!CollectionUtils.isEmpty(preImplItem)) {
                List<Long> preImplItemIds = preImplItem.stream().map(pre -> pre.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull).map(pre -> pre.getLong("id")).collect(Collectors.toList());
                // Each triple holds the task id, its impl item id and the ids of its predecessor
                // items.
                taskTriple.add(ImmutableTriple.of(entry.getKey(), implItemId, preImplItemIds));
            }
        });

        taskTriple.forEach(it -> {
            List<Long> preTaskIds = new ArrayList<>();
            // Every new top-level execute task whose item matches a predecessor item is collected.
            // Example: entries X (item 11) and Y (item 12), where Y lists item 11; Y's task gets
            // X's task id.
            it.getRight().forEach(pre ->
                    initTastMap.entrySet().stream().forEach(entry -> {
                        Long currTaskId = entry.getKey();
                        long currTaskImplItemId = entry.getValue().getDynamicObject("implitemrel").getLong("id");
                        String taskType = entry.getValue().getString("tasktype");
                        if (pre == currTaskImplItemId && HRStringUtils.equals(taskType, "B")) {
                            preTaskIds.add(currTaskId);
                        }

                    }));
            if (!CollectionUtils.isEmpty(preTaskIds)) {
                DynamicObject dyc = initTastMap.get(it.getLeft());
                dyc.set("pretask", structPreTask(dyc, preTaskIds));
                // A task with a same-plan predecessor waits: status "A" and no begin time,
                // replacing the "B" and begin time structInitTask may have set.
                dyc.set("taskstatus", "A");
                dyc.set("taskbegintime", null);
            }
        });

    }

    private DynamicObjectCollection structPreTask(DynamicObject initTask, List<Long> preTaskIds) {
        // Appends to the task's current pretask collection, keeping entries from
        // handlePreImplItem, and stores each id directly as fbasedataid.
        DynamicObjectCollection docs = initTask.getDynamicObjectCollection("pretask");
        preTaskIds.forEach(pre -> {
            DynamicObject dy = new DynamicObject(docs.getDynamicObjectType());
            dy.set("fbasedataid", pre);
            docs.add(dy);
        });

        return docs;
    }

    private void updatePlanStatus() {
        // parentPlanIds holds only the started plan, which gets status "B" and a startup time;
        // every plan whose parent it is gets status "A"; both sets are saved in one call.
        DynamicObject[] dys = InitPlanServiceHelper.getPlanFields(QUERY_FIELDS, "id", parentPlanIds);
        Arrays.stream(dys).forEach(dyc -> {
            dyc.set("planstatus", "B");
            dyc.set("startuptime", new Date());
        });
        DynamicObject[] docs = InitPlanServiceHelper.getPlanFields(QUERY_FIELDS, "parent", parentPlanIds);
        Arrays.stream(docs).forEach(doc -> {
            doc.set("planstatus", "A");
        });
        InitPlanServiceHelper.updateDynamicObjects(ArrayUtils.addAll(dys, docs));
    }

    private void generateItemExecuteTask(DynamicObject dyc) {

        long curPlanId = dyc.getLong("id");
        parentPlanIds.add(curPlanId);
        // Existing task numbers under this plan seed getTaskNumber so new numbers continue the
        // sequence.
        taskNumbers = getCurStartPlanAllTaskNumbers(dyc);
        // 获取其他计划已生成任务
        implItemInitTasks = getImplItemInitTasks();
        // 获取母计划（待生成）的任务
        curMasterPlanToBeGenTaskList = InitTaskServiceHelper.getToBeGenerateInitTasks(firstPlan.getLong("id"));
        getCurPlanBizsubareaIds(dyc);

        DynamicObjectCollection docs = dyc.getDynamicObjectCollection("itementryentity");
        // Three ids per entry are reserved, more than the execute and verify tasks an entry can
        // need, and queued in idQueue.
        long[] ids = ORM.create().genLongIds("hric_inittask", docs.size() * 3);
        Arrays.stream(ids).forEach(id -> idQueue.offer(id));
        // 定义变量：是否协作模式
        boolean collaborationMode = iSystemParamDomainService.getParameterBoolean();
        docs.stream().filter(it -> !it.getBoolean("isskip"))
                .forEach(doc -> {
                    DynamicObjectCollection mulFrontImpls = doc.getDynamicObjectCollection("mulfrontimpl");
                    // Resolves predecessors outside this plan's entries; same-plan predecessors
                    // are linked later by preInitTaskInit.
                    DynamicObjectCollection preTasks = handlePreImplItem(mulFrontImpls, docs);
                    DynamicObject execTask = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_inittask"));
                    // Reuses a matching placeholder's id if one exists, otherwise the next queued
                    // id.
                    execTask.set("id", getTaskId(doc));
                    structInitTask(dyc, doc, false, preTasks, execTask);
                    handleSonTask(curPlanId, doc, execTask);
                    currInitTasks.add(execTask);
                    if (!collaborationMode) {
                        // Returns from the lambda only, so the remaining entries are still
                        // processed.
                        return;
                    }
                    if (doc.getBoolean("isdataverify")) {
                        DynamicObject verifyTask = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_inittask"));
                        verifyTask.set("id", idQueue.poll());
                        // The verify task is given the execute task as its single predecessor.
                        structInitTask(dyc, doc, true, execTask, verifyTask);
                        currInitTasks.add(verifyTask);
                    }
                });
        // Runs after the loop so that placeholders taken over by getTaskId are already gone and
        // only the rest face the sub-area check.
        judgeCurPlanIsContainsToBeGenTask();
        getNeedUpdateTask();
    }

    /**
     * 处理子任务
     *
     * @param planId     计划Id
     * @param doc        实施项漫游条目
     * @param parentTask 父任务
     */
    private void handleSonTask(Long planId, DynamicObject doc, DynamicObject parentTask) {
        // Entries without an impl item get no children; composite items (category "1") get one
        // child task per base entry.
        String parentTaskNumber = parentTask.getString("number");
        DynamicObject implItem = doc.getDynamicObject("implitem");
        if (implItem == null) {
            LOG.info("[HRIC] The task:{} relation implItem is empty", parentTaskNumber);
            return;
        }
        String category = implItem.getString("category"); // 实施项分类
        if (HRStringUtils.equals(category, "1")) { // 组合式实施项
            DynamicObjectCollection baseImplEntry = implItem.getDynamicObjectCollection("baseimplentry");
            Long taskleader = doc.getDynamicObject("executeperson").getLong("id");
            parentTask.set("haschildren", 1);
            // One fresh id is queued per base entry before children poll; the queue is FIFO, so
            // each child takes the oldest queued id rather than the one just added.
            baseImplEntry.forEach(baseImplItem -> idQueue.offer(ORM.create().genLongId("hric_inittask")));
            baseImplEntry.stream().forEach(baseImplItem -> {
                DynamicObject sonImplItem = baseImplItem.getDynamicObject("implitem"); // 子实施项
                if (sonImplItem == null) {
                    LOG.info("[HRIC] The task:{} has sonTask relation implItem is empty", parentTaskNumber);
                    return;
                }
                DynamicObject sonTask = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_inittask"));
                // Child numbers use the base entry's position, e.g. parent "PL01-Z0003" and second
                // base entry give "PL01-Z0003-2".
                sonTask.set("number", parentTaskNumber + "-" + (baseImplEntry.indexOf(baseImplItem) + 1));
                // Children take the entry's execute person as leader and the new execute task as
                // parent.
                sonTask.set("taskleader", taskleader);
                sonTask.set("belongplan", planId);
                sonTask.set("parent", parentTask);
                sonTaskValSetter(sonTask, sonImplItem);
                currInitTasks.add(sonTask);
            });
        }
    }

    /**
     * 子任务赋值
     *
     * @param sonTask
     * @param sonImplItem
     */
    private void sonTaskValSetter(DynamicObject sonTask, DynamicObject sonImplItem) {
        // Children have no predecessors and get status "B" directly; their parent keeps them out
        // of messages and preInitTaskInit.
        sonTask.set("id", idQueue.poll());
        sonTask.set("name", sonImplItem.getLocaleString("name").getLocaleValue() + PlanMsgEnum.EXECUTE.get());
        sonTask.set("taskaccepttime", curDate);
        sonTask.set("creator", curUserId);
        sonTask.set("createtime", curDate);
        sonTask.set("implitemrel", sonImplItem);
        sonTask.set("taskstatus", "B");
        sonTask.set("tasktype", "B");
    }

    /**
     * 获取实施项执行已生成任务
     *
     * @return
     */
    private DynamicObject[] getImplItemInitTasks() {
        List<Long> implItemPlanIds = new ArrayList<>();
        // Each implementation-item plan under the master struct number contributes its id and its
        // biz sub areas; the result is every task belonging to those plans.
        implItemPlanDys = InitPlanServiceHelper.getImplItemPlanByStructNumber(masterPlanStructNumber);
        Arrays.stream(implItemPlanDys).forEach(dyc -> {
            implItemPlanIds.add(dyc.getLong("id"));
            DynamicObjectCollection docs = dyc.getDynamicObjectCollection("bizsubarea");
            docs.forEach(doc -> {
                DynamicObject bizSubArea = doc.getDynamicObject("fbasedataid");
                masterPlanStartedBizSubAreaIds.add(bizSubArea.getLong("id"));
            });
        });

        return InitTaskServiceHelper.getInitTaskByBelongPlanIds(implItemPlanIds);
    }

    /**
     * 判断当前启动计划是否存在待生成任务
     */
    private void judgeCurPlanIsContainsToBeGenTask() {
        if (CollectionUtils.isEmpty(curMasterPlanToBeGenTaskList)) {
            return;
        }
        // A remaining placeholder whose item lies in a sub area the started plan covers is
        // dropped: the plan owns that area yet none of its entries reused it, so the id goes to
        // both delete lists. A placeholder without an impl item raises KDHricException.
        curMasterPlanToBeGenTaskList.removeIf(task -> {
            DynamicObject implItemRel = task.getDynamicObject("implitemrel");
            if (ObjectUtils.isEmpty(implItemRel)) {
                throw new KDHricException(String.format(Locale.ROOT, EXCEPTION_TIP2,
                        task.getLocaleString("name").getLocaleValue()));
            }
            long bizSubAreaId = implItemRel.getDynamicObject("bizsubarea").getLong("id");
            if (curPlanBizsubareaIdSet.contains(bizSubAreaId)) {
                long toBeGenTaskId = task.getLong("id");
                needDelToBeGenTaskIds.add(toBeGenTaskId);
                needDelPreTaskIds.add(toBeGenTaskId);
                return true;
            }
            return false;
        });
    }

    private void getNeedUpdateTask() {
        // Only existing execute tasks (type "B") in status "A" are revised. Each predecessor entry
        // pointing at a deleted placeholder is removed and the task queued for update; with no
        // predecessors left it moves to "B" with begin time now. Example: a task waiting on
        // placeholders 900 and 901, with 900 deleted, keeps waiting on 901.
        Arrays.stream(implItemInitTasks)
                .filter(task -> HRStringUtils.equals(task.getString("tasktype"), "B"))
                .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), "A"))
                .forEach(task -> {
                    DynamicObjectCollection preTasks = task.getDynamicObjectCollection("pretask");
                    Iterator<DynamicObject> iterator = preTasks.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject preTask = iterator.next().getDynamicObject("fbasedataid");
                        long preTaskId = preTask.getLong("id");
                        if (needDelPreTaskIds.contains(preTaskId)) {
                            iterator.remove();
                            needUpdateTasks.add(task);
                        }
                    }
                    if (CollectionUtils.isEmpty(preTasks)) {
                        task.set("taskstatus", "B");
                        task.set("taskbegintime", curDate);
                    }
                });

    }

    /**
     * 获取待生成任务的任务Id，如果有待生成任务，则复用待生成任务ID
     *
     * @param doc
     * @return
     */
    private Long getTaskId(DynamicObject doc) {
        // Placeholders match by impl item id; a match leaves the list so no later entry or
        // judgeCurPlanIsContainsToBeGenTask sees it, and its id is queued for delete-then-resave.
        // A placeholder without an impl item raises KDHricException.
        long implItemId = doc.getDynamicObject("implitem").getLong("id");
        Iterator<DynamicObject> iterator = curMasterPlanToBeGenTaskList.iterator();
        while (iterator.hasNext()) {
            DynamicObject task = iterator.next();
            DynamicObject implItemRel = task.getDynamicObject("implitemrel");
            if (ObjectUtils.isEmpty(implItemRel)) {
                throw new KDHricException(String.format(Locale.ROOT, EXCEPTION_TIP2,
                        task.getLocaleString("name").getLocaleValue()));
            }
            if (implItemId == implItemRel.getLong("id")) {
                long taskId = task.getLong("id");
                needDelToBeGenTaskIds.add(taskId);
                iterator.remove();
                return taskId;
            }
        }
        return idQueue.poll();
    }

    /**
     * 获取指定启动计划下的任务编号
     *
     * @param dyc
     * @return
     */
    private List<String> getCurStartPlanAllTaskNumbers(DynamicObject dyc) {
        // Tasks are found through the started plan's number.
        String parentNum = dyc.getString("number");
        DynamicObject[] dys = InitTaskServiceHelper.getTaskNumbersWithCurrPlan(parentNum);
        return Arrays.stream(dys).map(it -> it.getString("number")).collect(Collectors.toList());
    }

    /**
     * 获取当前启动计划下的业务子领域
     *
     * @param dyc
     */
    private void getCurPlanBizsubareaIds(DynamicObject dyc) {
        // Collected before the entry loop; handlePreImplItem and judgeCurPlanIsContainsToBeGenTask
        // both test against this set.
        DynamicObjectCollection dys = dyc.getDynamicObjectCollection("bizsubarea");
        dys.stream().map(it -> it.getDynamicObject("fbasedataid"))
                .forEach(it -> curPlanBizsubareaIdSet.add(it.getLong("id")));

    }

    /**
     * 处理前置实施项
     *
     * @param mulFrontImpls 前置实施项
     * @param docs          实施项漫游条目
     */
    private DynamicObjectCollection handlePreImplItem(DynamicObjectCollection mulFrontImpls,
                                                      DynamicObjectCollection docs) {
        // With no front items an empty collection returns and structInitTask gives the task status
        // "B" at once.
        if (CollectionUtils.isEmpty(mulFrontImpls)) {
            return new DynamicObjectCollection();
        }
        // First occurrence wins on duplicate items; used only to build a new placeholder.
        Map<Long, DynamicObject> mulFrontImplMap = mulFrontImpls.stream()
                .map(it -> it.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (o1, o2) -> o1));
        // Non-skipped items of the started plan; predecessors among them are left to
        // preInitTaskInit.
        Set<Long> curEntryImplItemIdSet = docs.stream()
                .filter(it -> !it.getBoolean("isskip"))
                .map(doc -> doc.getDynamicObject("implitem").getLong("id"))
                .collect(Collectors.toSet());

        // Both maps are rebuilt on each call, so the placeholder map reflects removals made by
        // getTaskId for earlier entries.
        Map<Long, DynamicObject> implItemInitTaskIdMap = getImplItemInitTaskIdMap();
        Map<Long, DynamicObject> toBeGenTaskImplItemMap = getToBeGenTaskImplItemMap();
        DynamicObjectCollection preTasks = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_inittask"))
                .getDynamicObjectCollection("pretask");
        Set<Long> implItemIds = getOtherSonPlanEntityImplItemId();
        // Checks run in order and the first match decides: same-plan item skipped; existing
        // execute task linked; master placeholder linked; item in a sub area of this plan skipped;
        // item in a master sub area already started elsewhere but in no plan's entries skipped;
        // otherwise a placeholder, shared from this run or new, is linked.
        mulFrontImpls.stream().forEach(it -> {
            DynamicObject implItemDyc = it.getDynamicObject("fbasedataid");
            long implItemId = implItemDyc.getLong("id");
            long bizSubAreaId = implItemDyc.getDynamicObject("bizsubarea").getLong("id");
            if (curEntryImplItemIdSet.contains(implItemId)) {
                return;
            }
            DynamicObject preTask = new DynamicObject(preTasks.getDynamicObjectType());
            if (implItemInitTaskIdMap.containsKey(implItemId)) {
                preTask.set("fbasedataid", implItemInitTaskIdMap.get(implItemId));
                preTasks.add(preTask);
                return;
            }
            if (toBeGenTaskImplItemMap.containsKey(implItemId)) {
                preTask.set("fbasedataid", toBeGenTaskImplItemMap.get(implItemId));
                preTasks.add(preTask);
                return;
            }
            // The item is not an entry here, so a predecessor in a sub area this plan covers is
            // left unlinked.
            if (curPlanBizsubareaIdSet.contains(bizSubAreaId) && !curEntryImplItemIdSet.contains(implItemId)) {
                return;
            }
            if (masterPlanBizSubAreaIds.contains(bizSubAreaId)
                    && masterPlanStartedBizSubAreaIds.contains(bizSubAreaId)
                    && !implItemIds.contains(implItemId)) {
                return;
            }

            // A placeholder made for an earlier entry is shared, so two entries needing item 501
            // point at the same placeholder.
            if (toBeGenerateInitTasks.containsKey(implItemId)) {
                preTask.set("fbasedataid", toBeGenerateInitTasks.get(implItemId));
                preTasks.add(preTask);
                return;
            }

            // Example: front item 501 in sub area 20, with no task or placeholder, and sub area 20
            // not started by any implementation-item plan: a new "Z" placeholder is made on the
            // master plan and linked, so the task waits.
            DynamicObject initTask = toBeGenerateInitTask(mulFrontImplMap.get(implItemId));
            toBeGenerateInitTasks.put(implItemId, initTask);
            preTask.set("fbasedataid", initTask);
            preTasks.add(preTask);

        });
        return preTasks;
    }

    /**
     * 记录初始计划的业务子领域
     */
    private void recordMasterPlanBizSubAreaIds() {
        // Filled once per run from the master plan; read by the started-sub-area check in
        // handlePreImplItem.
        DynamicObjectCollection dys = firstPlan.getDynamicObjectCollection("bizsubarea");
        dys.forEach(dyc -> {
            masterPlanBizSubAreaIds.add(dyc.getDynamicObject("fbasedataid").getLong("id"));
        });
    }

    /**
     * 获取其他子计划启动的实施项实施项
     *
     * @return
     */
    private Set<Long> getOtherSonPlanEntityImplItemId() {
        // Items of non-skipped entries across all implementation-item plans; a predecessor among
        // them keeps its link even in an already started master sub area.
        if (ObjectUtils.isEmpty(implItemPlanDys)) {
            return new HashSet<>();
        }
        Set<Long> implItemIds = new HashSet<>();
        Arrays.stream(implItemPlanDys).forEach(it -> {
            DynamicObjectCollection docs = it.getDynamicObjectCollection("itementryentity");
            docs.stream().filter(doc -> !doc.getBoolean("isskip"))
                    .forEach(doc -> {
                        long implItemId = doc.getDynamicObject("implitem").getLong("id");
                        implItemIds.add(implItemId);
                    });
        });
        return implItemIds;
    }

    /**
     * 获取已启动任务（类型为实施项执行）实施项id及id构成映射
     *
     * @return
     */
    private Map<Long, DynamicObject> getImplItemInitTaskIdMap() {
        // Keyed by impl item id with the first task winning on duplicates; an execute task without
        // an impl item raises KDHricException.
        return Arrays.stream(implItemInitTasks)
                .filter(task -> HRStringUtils.equals(task.getString("tasktype"), "B"))
                .collect(Collectors.toMap(it -> {
                    DynamicObject dyc = it.getDynamicObject("implitemrel");
                    if (dyc == null) {
                        throw new KDHricException(String.format(Locale.ROOT, EXCEPTION_TIP1,
                                it.getLocaleString("name").getLocaleValue(), it.getString("number")));
                    }
                    return dyc.getLong("id");
                }, it -> it, (o1, o2) -> o1));
    }

    /**
     * 获取待生成任务集，且生成唯一映射
     *
     * @return
     */
    private Map<Long, DynamicObject> getToBeGenTaskImplItemMap() {
        if (CollectionUtils.isEmpty(curMasterPlanToBeGenTaskList)) {
            return new HashMap<>();
        }
        // No merge function is given, so two placeholders for the same impl item make
        // Collectors.toMap throw IllegalStateException.
        return curMasterPlanToBeGenTaskList.stream()
                .collect(Collectors.toMap(it -> {
                    DynamicObject dyc = it.getDynamicObject("implitemrel");
                    if (dyc == null) {
                        throw new KDHricException(String.format(Locale.ROOT, EXCEPTION_TIP2,
                                it.getLocaleString("name").getLocaleValue(), it.getString("number")));
                    }
                    return dyc.getLong("id");
                }, it -> it));
    }

    /**
     * 生成待生成数据，且赋值。
     *
     * @param currImplItem
     * @return
     */
    private DynamicObject toBeGenerateInitTask(DynamicObject currImplItem) {
        DynamicObject initTask = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_inittask"));
        // The id comes from a fresh generation, not idQueue, and the number is that id as text;
        // the task belongs to the master plan with status "Z".
        long taskId = ORM.create().genLongId("hric_inittask");
        initTask.set("id", taskId);
        initTask.set("number", taskId + "");
        initTask.set("name", currImplItem.getLocaleString("name").getLocaleValue() + TOBEGENERATE_TIP);
        initTask.set("belongplan", firstPlan.getLong("id"));
        initTask.set("implitemrel", currImplItem);
        initTask.set("taskstatus", "Z");
        return initTask;
    }

    /**
     * 构建初始化任务
     *
     * @param dyc
     * @param doc
     * @param isDataVerify
     * @param execOrPreTask
     */
    private void structInitTask(DynamicObject dyc, DynamicObject doc,
                                boolean isDataVerify, Object execOrPreTask, DynamicObject initTask) {
        // Shared by execute and verify tasks; execOrPreTask is the execute task when isDataVerify
        // is true and the predecessor collection otherwise, and the casts below rely on that.
        initTask.set("belongplan", dyc.getLong("id"));
        initTask.set("taskaccepttime", curDate);
        initTask.set("creator", curUserId);
        initTask.set("createtime", curDate);
        initTask.set("implitemrel", doc.getDynamicObject("implitem"));
        initTask.set("listseq", doc.getDynamicObject("implitem").getInt("listseq"));
        String parentNum = dyc.getString("number");
        if (isDataVerify) { // 数据验证任务
            // Verify and execute tasks keep separate sequences through the "-Y" and "-Z" prefixes
            // after the plan number.
            initTask.set("number", getTaskNumber(parentNum + "-Y"));
            initTask.set("tasktype", "C");
            initTask.set("name", doc.getLocaleString("itemname").getLocaleValue() + VERIFICATION);
            initTask.set("taskleader", doc.getDynamicObject("verifyperson").getLong("id"));
            // Verify tasks always start waiting, with no begin time.
            initTask.set("taskstatus", "A");
            structPreTask((DynamicObject) execOrPreTask, initTask);
        } else {
            initTask.set("number", getTaskNumber(parentNum + "-Z"));
            initTask.set("tasktype", "B");
            initTask.set("name", doc.getLocaleString("itemname").getLocaleValue() + EXECUTE);
            initTask.set("taskleader", doc.getDynamicObject("executeperson").getLong("id"));
            // No predecessors outside the plan: the task starts at once with status "B", curDate
            // and a null pretask.
            if (CollectionUtils.isEmpty((DynamicObjectCollection) execOrPreTask)) { // 处理前置实施项未启动场景
                taskLableAssignment(initTask, "B", curDate, null);
            } else {
                structPreTaskWithPreImplItemIsNotNull((DynamicObjectCollection) execOrPreTask, initTask);
            }
        }
    }

    /**
     * 处理前置实施项不为空场景
     *
     * @param dys
     * @param initTask
     */
    private void structPreTaskWithPreImplItemIsNotNull(DynamicObjectCollection dys, DynamicObject initTask) {
        // Counts predecessors not in status "C"; placeholders ("Z") count too, so any placeholder
        // keeps the task waiting. Example: statuses "C" and "B" give 1, so "A" and no begin time;
        // all "C" gives "B" and curDate.
        long notFinishTaskCount = dys.stream().map(dyc -> dyc.getDynamicObject("fbasedataid"))
                .map(dyc -> dyc.getString("taskstatus"))
                .filter(taskStatus -> HRStringUtils.equals(taskStatus, "Z") || !HRStringUtils.equals(taskStatus, "C"))
                .count();
        if (notFinishTaskCount > 0) {
            taskLableAssignment(initTask, "A", null, dys);
        } else {
            taskLableAssignment(initTask, "B", curDate, dys);
        }

    }

    /**
     * 构建前置任务
     *
     * @param executeTask
     * @param initTask
     */
    private void structPreTask(DynamicObject executeTask, DynamicObject initTask) {
        // Appends one entry holding the task object itself.
        DynamicObjectCollection docs = initTask.getDynamicObjectCollection("pretask");
        DynamicObject dy = new DynamicObject(docs.getDynamicObjectType());
        dy.set("fbasedataid", executeTask);
        docs.add(dy);
        initTask.set("pretask", docs);
    }

    /**
     * 赋值
     *
     * @param initTask
     * @param status
     * @param curData
     * @param dys
     */
    private void taskLableAssignment(DynamicObject initTask, String status, Date curData, DynamicObjectCollection dys) {
        // Replaces status, begin time and the whole pretask collection; a null begin time marks a
        // waiting task.
        initTask.set("taskstatus", status);
        initTask.set("taskbegintime", curData);
        initTask.set("pretask", dys);
    }

    /**
     * 生成任务number
     *
     * @param taskNumberPrefix
     * @return
     */
    private String getTaskNumber(String taskNumberPrefix) {
        // Counting prefix matches gives the next sequence: existing "PL01-Z0001" and "PL01-Z0002"
        // give "PL01-Z0003"; adding it to taskNumbers makes the next call give "0004". The zero
        // branch yields the same "0001" the format would.
        long numSize = taskNumbers.stream().filter(num -> num.startsWith(taskNumberPrefix)).count();
        String taskNumber;
        if (numSize == 0) {
            taskNumber = taskNumberPrefix + "0001";
        } else {
            taskNumber = taskNumberPrefix + String.format(Locale.ROOT, "%04d", numSize + 1);
        }

        taskNumbers.add(taskNumber);
        return taskNumber;
    }

    /**
     * 计划配置模式 生成子计划任务
     *
     * @param dyc
     */
    private void generatePlanConfigTask(DynamicObject dyc, List<InitMessageInfo> messageInfos) {
        long pkId = dyc.getLong("id");
        // 查找当前计划下的子计划设定任务
        checkCurrPlanIsExist(pkId);
        parentPlanIds.add(pkId);
        // Each returned plan yields one task numbered as that plan and led by its plan person,
        // type "A", status "B" begun now, listseq -1, plus a message.
        DynamicObject[] subPlans = InitPlanServiceHelper.getInitPlansById(pkId);
        ORM orm = ORM.create();
        Arrays.stream(subPlans).forEach(doc -> {
            DynamicObject initTask = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_inittask"));
            initTask.set("id", orm.genLongId("hric_inittask"));
            initTask.set("number", doc.getString("number"));
            initTask.set("name", doc.getLocaleString("name").getLocaleValue() + PLAN_CONFIG);
            initTask.set("tasktype", "A");
            initTask.set("taskstatus", "B");
            initTask.set("belongplan", doc.getLong("id"));
            initTask.set("taskaccepttime", curDate);
            initTask.set("taskbegintime", curDate);
            initTask.set("taskleader", doc.getDynamicObject("planperson").getLong("id"));
            initTask.set("creator", curUserId);
            initTask.set("createtime", curDate);
            initTask.set("listseq", -1);
            currInitTasks.add(initTask);
            // Messages are queued here because buildMessageInfo skips type "A".
            messageInfos.add(assembleInitMessageInfo(dyc, doc, initTask));
        });
    }

    private InitMessageInfo assembleInitMessageInfo(DynamicObject dyc, DynamicObject doc, DynamicObject initTask) {
        List<Long> receivers = new ArrayList<>();
        List<String> phone = new ArrayList<>();
        // The receiver is the new task's leader; sender id, name and phone come from the current
        // user, and the content names the started plan's plan person.
        receivers.add(initTask.getLong("taskleader"));
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");
        phone.add(UserServiceHelper.getCurrentUser("phone").getString("phone"));
        InitMessageInfo info = new InitMessageInfoBuilder().buildReceivers(receivers)
                .buildSenderName(currentUser.getString("name"))
                .buildSenderId(currentUser.getLong("id"))
                .buildEntityName("hric_initplan")
                .buildEntityId(doc.getLong("id"))
                .buildContent(String.format(Locale.ROOT, MESSAGE_CONTENT_ONE, dyc.getDynamicObject("planperson").getString("name"), initTask.getString("name")))
                .buildTitle(MESSAGE_TITLE)
                .buildTag(MESSAGE_TAG)
                .buildPhone(phone)
                .build();
        return info;
    }

    /**
     * 是否存在当前计划,存在则更改任务状态
     *
     * @param pkId
     */
    private void checkCurrPlanIsExist(long pkId) {
        // Plan-setting tasks already found for this plan id are closed with status "C" and curDate
        // before new ones are made.
        DynamicObject[] subPlanTasks = InitTaskServiceHelper.getSubPlanTask(pkId);
        if (ObjectUtils.isEmpty(subPlanTasks)) {
            return;
        }
        Arrays.stream(subPlanTasks).forEach(doc -> {
            doc.set("taskstatus", "C");
            doc.set("taskendtime", curDate);
        });
        InitTaskServiceHelper.updateTaskInfo(subPlanTasks);
    }
}
