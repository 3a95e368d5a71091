/*
 * Builds a tree of plan templates and, when asked, one unsaved draft plan per tree node, stored in
 * a caller-supplied cache keyed by template id. It validates the cached plans: required fields,
 * name and number uniqueness, empty item lists, and front-item dependencies when rows are skipped.
 * On start-up it turns the item rows of cached config-mode plans into tasks, links execution tasks
 * to the tasks of their front items, and saves plans and tasks in one transaction. That
 * transaction also sends a message to each top-level task leader. The tree is built parent-first,
 * so a child plan always finds its parent in the cache when it derives its struct number. Ids for
 * plans and tasks come from queues filled up front with pre-generated ids.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;
import kd.hrmp.hric.bussiness.domain.init.IInitPlanDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.plan.PlanBo;
import kd.hrmp.hric.bussiness.domain.init.impl.plan.PlanImplItemBo;
import kd.hrmp.hric.bussiness.service.AsyncTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.MessageSendServiceHelper;
import kd.hrmp.hric.common.InitMessageInfoBuilder;
import kd.hrmp.hric.common.bean.FormPluginResponse;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.bean.bo.InitPlanBo;
import kd.hrmp.hric.common.bean.bo.PlanTempBo;
import kd.hrmp.hric.common.bean.bo.StructTaskBo;
import kd.hrmp.hric.common.bean.bo.StructTreeBo;
import kd.hrmp.hric.common.bean.vo.PlanVO;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.PlanMsgEnum;
import kd.hrmp.hric.common.exception.KDHricException;

import org.apache.commons.lang3.tuple.ImmutableTriple;

/**
 * @see IInitPlanDomainService
 */
public class InitPlanDomainServiceImpl implements IInitPlanDomainService {


    private static Log LOG = LogFactory.getLog(InitPlanDomainServiceImpl.class);

    private IInitPlanEntityService initPlanEntityService = ServiceFactory.getService(IInitPlanEntityService.class);

    private IInitTaskEntityService initTaskEntityService = ServiceFactory.getService(IInitTaskEntityService.class);

    /**
     * Only getParameterBoolean is called on this service. Its result is treated as the
     * collaboration-mode switch, which adds the verifier check in mustInputCheck and the
     * verification tasks in generateTask.
     */
    ICooperativeDomainService iSystemParamDomainService = ServiceFactory.getService(ICooperativeDomainService.class);

    /**
     * Decides whether the selected rows may be skipped, in tiers. It returns plain success when
     * the plan reports all items initialized, and a blocking OK-only message when mandatory fields
     * are missing. It returns an OK/Cancel confirmation when non-skipped items elsewhere still
     * list the selected ones as front items, and plain success when that dependency message is
     * empty.
     */
    @Override
    public FormPluginResponse validateSkipImplItem(DynamicObject dyc, int[] selectRows, Map<String, DynamicObject> cacheInitPlanMap) {
        PlanBo planBo = new PlanBo(dyc);
        planBo.init(selectRows);
        //判断导入结果即可
        if (planBo.validateAllImplItemInit()) {
            return FormPluginResponse.getInstance();
        }
        //判断必填项
        String mandatoryValidateMsg = planBo.isMandatoryValidate();
        if (!HRStringUtils.isEmpty(mandatoryValidateMsg)) {
            return new FormPluginResponse(false, "", mandatoryValidateMsg, MessageBoxOptions.OK, ConfirmTypes.Default, true);
        }
        String dependentValidateMsg;
        // Without a cache, the triples come from the saved plans found by the master plan's struct
        // number plus this plan's own rows. With a cache, only the cached config-mode plans are
        // used.
        if (ObjectUtils.isEmpty(cacheInitPlanMap)) {
            dependentValidateMsg = planBo.dependentValidate(getImplItemIdTriple(planBo));
        } else {
            dependentValidateMsg = planBo.dependentValidate(getImplItemIdTriple(cacheInitPlanMap));
        }
        if (HRStringUtils.isEmpty(dependentValidateMsg)) {
            return FormPluginResponse.getInstance();
        }
        //判断前置事项
        return new FormPluginResponse(false, PlanMsgEnum.SKIP_TITLI_MSG.getMsg(),
                dependentValidateMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default);
    }

    /**
     * Collects front-item triples from each cached plan whose config mode is in CONFIG_MODE_LIST;
     * plans in other modes are ignored.
     */
    public List<ImmutableTriple<Long, String, Long>> getImplItemIdTriple(Map<String, DynamicObject> cacheInitPlanMap) {
        List<ImmutableTriple<Long, String, Long>> implItemIdTriple = new ArrayList<>();
        cacheInitPlanMap.values().stream()
                .filter(plan -> AppConstants.CONFIG_MODE_LIST.contains(plan.getString("configmode")))
                .forEach(plan -> commonImplItemHandle(implItemIdTriple, plan.getDynamicObjectCollection("itementryentity")));
        return implItemIdTriple;
    }

    /**
     * Starts from the triples of the saved plans returned for the master plan's struct number,
     * then appends the triples of this plan's in-memory rows, so unsaved row edits also count.
     */
    public List<ImmutableTriple<Long, String, Long>> getImplItemIdTriple(PlanBo planBo) {
        List<ImmutableTriple<Long, String, Long>> implItemIdTriple = getOtherSonPlanEntityImplItemId(planBo.getMasterPlanStructNumber());
        List<PlanImplItemBo> implItemBoList = planBo.getImplItemBoList();
        commonImplItemHandle(implItemIdTriple, implItemBoList.stream().map(bo -> bo.getDyn()).collect(Collectors.toList()));
        return implItemIdTriple;
    }

    private List<ImmutableTriple<Long, String, Long>> getOtherSonPlanEntityImplItemId(String masterPlanStructNumber) {
        List<ImmutableTriple<Long, String, Long>> implItemIdTriple = new ArrayList<>();
        DynamicObject[] implItemPlanDys = initPlanEntityService.getImplItemPlanByStructNumber(masterPlanStructNumber);
        Arrays.stream(implItemPlanDys).forEach(it -> {
            DynamicObjectCollection docs = it.getDynamicObjectCollection("itementryentity");
            commonImplItemHandle(implItemIdTriple, docs);
        });

        return implItemIdTriple;
    }

    /**
     * Adds one triple (front item id, item name, item id) per front item of each non-skipped row.
     * For example, a row named X for item 7 with front items 3 and 5 adds (3, X, 7) and (5, X, 7).
     * Skipped rows add nothing, so a skipped item never blocks skipping the items it depends on.
     */
    private void commonImplItemHandle(List<ImmutableTriple<Long, String, Long>> implItemIdTriple, List<DynamicObject> docs) {
        docs.stream().filter(doc -> !doc.getBoolean("isskip")).forEach(doc -> {
            String implItemName = doc.getLocaleString("itemname").getLocaleValue();
            long entryImplItemId = doc.getDynamicObject("implitem").getLong("id");
            DynamicObjectCollection mulFrontImpls = doc.getDynamicObjectCollection("mulfrontimpl");
            if (CollectionUtils.isEmpty(mulFrontImpls)) {
                return;
            }
            // Front entries whose base data is null are dropped before the id is read.
            mulFrontImpls.stream().map(pre -> pre.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).map(pre -> pre.getLong("id"))
                    .filter(Objects::nonNull).forEach(preId -> implItemIdTriple.add(ImmutableTriple.of(preId, implItemName, entryImplItemId)));
        });
    }

    /**
     * Resolves the plan by id, loads the plans returned for its struct number, and returns every
     * skipped row across them, in plan order and then row order.
     */
    @Override
    public List<DynamicObject> getSkipImplList(long planId) {
        ArrayList<DynamicObject> implList = Lists.newArrayList();
        DynamicObject plan = InitPlanServiceHelper.getPlansById(planId);
        DynamicObject[] subPlans = InitPlanServiceHelper.getSubInitPlansByStructNumber(plan.getString("structnumber"));
        Arrays.stream(subPlans).map(it -> it.getDynamicObjectCollection("itementryentity"))
                .forEach(it -> implList.addAll(it.stream().filter(dyn -> dyn.getBoolean("isskip")).collect(Collectors.toList())));
        return implList;
    }

    /**
     * Builds the template tree rooted at pkid. pkid must be the id of one of dys, or the root
     * lookup yields null and getString fails. When isLoadPlan is set, one draft plan per placed
     * node is put into cacheInitPlanMap under its template id.
     */
    @Override
    public TreeNode initTree(String pkid, DynamicObject[] dys, Map<String, DynamicObject> cacheInitPlanMap, boolean isLoadPlan) {
        Queue<Long> idQueue = Lists.newLinkedList();
        Set<Long> implItemIdSet = Sets.newHashSet();
        // Enabled item ids from all config-mode templates; initImplItemEntry keeps only front
        // items inside this set.
        saveImplItemId(dys, implItemIdSet);
        //预生成实施计划所需的id
        Arrays.stream(ID.genLongIds(dys.length * 2)).forEach(id -> idQueue.offer(id));
        // Template ids must be unique, because toMap throws IllegalStateException on a duplicate
        // key.
        Map<String, DynamicObject> planTempMap = Arrays.stream(dys).collect(Collectors.toMap(planTemp -> planTemp.getString("id"), planTemp -> planTemp));
        DynamicObject planTempDyc = planTempMap.get(pkid);
        TreeNode rootNode = new TreeNode("", planTempDyc.getString("id"), planTempDyc.getString("planname"));
        Date currDate = new Date();
        Long currUser = RequestContext.get().getCurrUserId();
        //根据树形结构加载实施计划
        if (isLoadPlan) {
            // The root plan is created before structTree so that its children find it in the cache
            // and extend its struct number.
            initNodePlan(new InitPlanBo(planTempDyc, currDate, currUser, cacheInitPlanMap, idQueue, implItemIdSet));
        }
        //设置根节点展开
        rootNode.setIsOpened(true);
        // Removing the root leaves only descendants for structTree to place.
        planTempMap.remove(pkid);
        structTree(new StructTreeBo(rootNode, convertToBoMap(planTempMap), isLoadPlan, currDate, currUser, cacheInitPlanMap, implItemIdSet, idQueue));
        return rootNode;
    }

    /**
     * Wraps each remaining template in a PlanTempBo, whose removed flag marks templates already
     * placed in the tree.
     */
    private List<PlanTempBo> convertToBoMap(Map<String, DynamicObject> planTempMap) {
        return planTempMap.values().stream().map(PlanTempBo::new).collect(Collectors.toList());
    }


    /**
     * Returns the root template first, then each template whose name contains the text along with
     * its ancestors below the root, each at most once. For example, with root R, A under R and B
     * under A, a match on B alone yields R, B, A. The root is the template whose parent.id is 0;
     * findFirst().get() throws NoSuchElementException if there is none.
     */
    @Override
    public DynamicObject[] filterTreeByName(DynamicObject[] planTempArr, String name) {
        List<DynamicObject> filterList = Arrays.stream(planTempArr).filter(it -> it.getString("planname").contains(name)).collect(Collectors.toList());
        Map<Long, Long> idMap = Maps.newHashMap();
        List<DynamicObject> result = Lists.newArrayList();
        result.add(Arrays.stream(planTempArr).filter(it -> it.getLong("parent.id") == 0L).findFirst().get());
        Map<Long, DynamicObject> allTplMap = Arrays.stream(planTempArr).collect(Collectors.toMap(it -> it.getLong("id"), Function.identity()));
        filterList.forEach(it -> buildResultTplList(it, idMap, result, allTplMap));
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * Runs the required-field checks of every cached plan and of each of its item rows. The
     * verifier check is added only in collaboration mode.
     */
    @Override
    public String mustInputCheck(Map<String, DynamicObject> cacheInitPlanMap) {
        List<PlanBo> planBoList = Lists.newArrayList();
        cacheInitPlanMap.values().forEach(plan -> planBoList.add(new PlanBo(plan)));
        Set<String> msgSet = Sets.newHashSet();
        // 检查系统参数配置
        boolean collaborationMode = iSystemParamDomainService.getParameterBoolean();
        planBoList.forEach(plan -> {
            msgSet.add(plan.numbersIsEmpty());
            msgSet.add(plan.nameIsEmpty());
            msgSet.add(plan.planPersonIsEmpty());
            List<PlanImplItemBo> implItemBoList = plan.getImplItemBoList();
            implItemBoList.forEach(impl -> {
                msgSet.add(impl.execPersonIsEmpty());
                if (collaborationMode) {
                    msgSet.add(impl.verifyPersonIsEmpty());
                }
            });
        });
        // Messages sit in a hash set, so repeats collapse and order is not kept. The empty string
        // is removed so that it adds no blank line, and an empty set yields an empty result.
        msgSet.remove("");
        if (CollectionUtils.isEmpty(msgSet)) {
            return "";
        }
        return Joiner.on("\n").join(msgSet);
    }

    /**
     * 在保存计划的时候，在创建方法内验证编码，因为出现同时编码相同的问题，统一在完成之后查找
     * 出来进行验证。
     */
    @Override
    public String planNumberUniqueCheck(Map<String, DynamicObject> cacheInitPlanMap) {
        // Reports repeats within the cache first, then clashes with stored plans. Both kinds of
        // message are joined in one text, and an empty result means every number is free.
        List<PlanVO> planVOList = Lists.newArrayList();
        // Fills planVOList with one name/number pair per cached plan as a side effect, and returns
        // the in-cache repeat messages.
        StringBuilder resultTipSb = interfaceDataCheck(planVOList, cacheInitPlanMap);
        //需要查询的数据库数据
        Set<String> numbers = planVOList.stream().map(planVO -> planVO.getNumber()).collect(Collectors.toSet());
        // Each stored plan returned for these numbers produces one message.
        DynamicObject[] dys = initPlanEntityService.getPlanInfoByNumbers(numbers);
        if (resultTipSb.length() <= 0 && dys.length == 0) {
            return "";
        }
        Arrays.stream(dys).forEach(dyc -> {
            String dbNumber = dyc.getString("number");
            StringBuilder tipSb = new StringBuilder();
            // Names of the cached plans carrying the stored number are quoted and appended back to
            // back, for example "A""B", then formatted with that number.
            planVOList.forEach(planVO -> {
                if (!HRStringUtils.equals(dbNumber, planVO.getNumber())) {
                    return;
                }
                tipSb.append("\"")
                        .append(planVO.getName())
                        .append("\"");
            });
            resultTipSb.append(String.format(Locale.ROOT, PlanMsgEnum.PLAN_NUMBER_EXIST_MSG.get(), tipSb.toString(), dbNumber)).append("\n");
        });
        if (resultTipSb.length() > 0) {
            // trim drops the trailing newline left by the last message.
            return resultTipSb.toString().trim();
        }
        return "";
    }

    /**
     * A name clashes only with a different cache entry, compared by the locale value of its name.
     * The entry keyed by currNodeId is skipped so a plan never clashes with itself, and the scan
     * stops at the first clash.
     */
    @Override
    public String checkPlanNameUnique(String currNodeId, String name, Map<String, DynamicObject> cacheInitPlanMap) {
        boolean isRepeat = false;
        Iterator<Map.Entry<String, DynamicObject>> iterator = cacheInitPlanMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> entry = iterator.next();
            if (!HRStringUtils.equals(currNodeId, entry.getKey())
                    && HRStringUtils.equals(name, entry.getValue().getLocaleString("name").getLocaleValue())) {
                isRepeat = true;
                break;
            }
        }
        if (isRepeat) {
            return String.format(Locale.ROOT, PlanMsgEnum.PLAN_NAME_REPEAT_MSG.get(), name);
        }
        return "";
    }

    /**
     * Checks stored master plans only; the cache is not consulted.
     */
    @Override
    public String checkMasterPlanNameUnique(String name) {
        boolean isRepeat = initPlanEntityService.isExistMasterPlan(name);
        if (isRepeat) {
            return String.format(Locale.ROOT, PlanMsgEnum.PLAN_NAME_EXIST_MSG.get(), name);
        }
        return "";
    }

    /**
     * Builds every task in memory, stamps each cached plan with a start-up time, then saves plans
     * and tasks together. The result is false when saving or messaging threw and the transaction
     * was rolled back.
     */
    @Override
    public boolean startUp(Map<String, DynamicObject> cacheInitPlanMap) {
        List<DynamicObject> currInitTasks = Lists.newArrayList();
        generateTask(currInitTasks, cacheInitPlanMap);
        cacheInitPlanMap.values().stream().forEach(planDyn -> planDyn.set("startuptime", new Date()));
        return savePlanAndTask(currInitTasks, cacheInitPlanMap);
    }

    /**
     * Reads the primary keys of the rows picked in the closed selection list. The return data must
     * be a ListSelectedRowCollection and each key a Long, or a ClassCastException is thrown.
     */
    @Override
    public List<Long> getF7SelectUserId(ClosedCallBackEvent evt) {
        ListSelectedRowCollection rowList = (ListSelectedRowCollection) evt.getReturnData();
        return rowList.stream().map(ListSelectedRow::getPrimaryKeyValue).map(it -> (Long) it).collect(Collectors.toList());
    }

    /**
     * Collects enabled item ids from the rows of cached config-mode plans, including skipped rows;
     * rows without an item are ignored.
     */
    @Override
    public Set<Long> getCurrMaterPlanImplItemIdSet(Map<String, DynamicObject> cacheInitPlanMap) {
        Set<Long> implItemIdSet = Sets.newHashSet();
        cacheInitPlanMap.values().stream()
                .filter(plan -> AppConstants.CONFIG_MODE_LIST.contains(plan.getString("configmode")))
                .forEach(plan -> {
                    DynamicObjectCollection implItemEntry = plan.getDynamicObjectCollection("itementryentity");
                    Set<Long> entryImplItemIdSet = implItemEntry.stream().map(impl -> impl.getDynamicObject("implitem"))
                            .filter(Objects::nonNull).filter(impl -> HRStringUtils.equals(impl.getString("enable"), "1"))
                            .map(impl -> impl.getLong("id")).collect(Collectors.toSet());
                    implItemIdSet.addAll(entryImplItemIdSet);
                });
        return implItemIdSet;
    }

    /**
     * Gives one line per cached config-mode plan whose rows are all skipped or absent. The result
     * is empty when each such plan keeps at least one row.
     */
    @Override
    public String checkImplItemEntryEmpty(Map<String, DynamicObject> cacheInitPlanMap) {
        List<String> implItemEmptyMsgList = Lists.newArrayList();
        cacheInitPlanMap.values().stream()
                .filter(plan -> AppConstants.CONFIG_MODE_LIST.contains(plan.getString("configmode")))
                .forEach(plan -> {
                    String name = plan.getLocaleString("name").getLocaleValue();
                    DynamicObjectCollection dys = plan.getDynamicObjectCollection("itementryentity");
                    long noSkipCount = dys.stream().filter(dyc -> !dyc.getBoolean("isskip")).count();
                    if (noSkipCount <= 0) {
                        implItemEmptyMsgList.add(String.format(Locale.ROOT, PlanMsgEnum.IMPLITEM_EMPTY_TIP.get(), name));
                    }
                });
        return Joiner.on("\n").join(implItemEmptyMsgList);
    }

    /**
     * Builds tasks for each non-skipped row of every cached config-mode plan: an execution task,
     * child tasks for category-1 items, and, in collaboration mode for rows flagged for data
     * verification, a verification task depending on the execution task. taskNumbers is shared
     * across all plans, so numbering continues per prefix. Front-item links are added only after
     * all tasks exist, because a front item may belong to another plan.
     */
    private void generateTask(List<DynamicObject> currInitTasks, Map<String, DynamicObject> cacheInitPlanMap) {
        List<String> taskNumbers = Lists.newArrayList();
        //存放预生成的任务id
        Queue<Long> idQueue = Lists.newLinkedList();
        Map<Long, DynamicObjectCollection> implPreImplMapping = Maps.newHashMap();
        // The front-item map is built from non-skipped rows only, so skipped items never become
        // front tasks.
        saveImplPreImplMappingRel(implPreImplMapping, cacheInitPlanMap);
        Date currDate = new Date();
        Long currUser = RequestContext.get().getCurrUserId();
        boolean collaborationMode = iSystemParamDomainService.getParameterBoolean();
        cacheInitPlanMap.values().stream()
                .filter(plan -> AppConstants.CONFIG_MODE_LIST.contains(plan.getString("configmode")))
                .forEach(plan -> {
                    DynamicObjectCollection dys = plan.getDynamicObjectCollection("itementryentity");
                    // Reserves three ids per row, skipped rows included. A row polls one id for
                    // its execution task and at most one for its verification task. Child tasks
                    // offer their own ids before polling, so polls never outnumber offers.
                    Arrays.stream(ID.genLongIds(dys.size() * 3)).forEach(id -> idQueue.offer(id));
                    dys.stream().filter(it -> !it.getBoolean("isskip")).forEach(doc -> {
                        DynamicObject execTask = initTaskEntityService.generateEmptyDynamicObject();
                        // The execution task is built first because handleSonTask reads its number
                        // and the verification task points to it.
                        structInitTask(new StructTaskBo(plan, doc, false, null, execTask, currDate, currUser, idQueue, new HashSet<>(), taskNumbers), currInitTasks);
                        handleSonTask(plan.getLong("id"), doc, execTask, idQueue, currInitTasks);
                        //不开启协同模式 就不需要下面的验证任务生成
                        if (!collaborationMode) {
                            return;
                        }
                        if (!doc.getBoolean("isdataverify")) {
                            return;
                        }
                        // The verification task takes the execution task as its front task.
                        DynamicObject verifyTask = initTaskEntityService.generateEmptyDynamicObject();
                        //不管有没有子任务都要生成验证任务
                        structInitTask(new StructTaskBo(plan, doc, true, execTask, verifyTask, currDate, currUser, idQueue, new HashSet<>(), taskNumbers), currInitTasks);
                    });
                });

        handlePreTask(currInitTasks, implPreImplMapping);
    }

    /**
     * Indexes top-level execution tasks (type B, no parent) by item id, keeping the first on a
     * duplicate. It then gives each task whose row lists front items one pretask row per front
     * item that also has a task here. For example, if item 7 lists fronts 3 and 9 but only 3 was
     * loaded, task 7 gets one pretask pointing to task 3.
     */
    private void handlePreTask(List<DynamicObject> currInitTasks, Map<Long, DynamicObjectCollection> implPreImplMapping) {
        Map<Long, DynamicObject> implTaskMapping = currInitTasks.stream()
                .filter(task -> HRStringUtils.equals(task.getString("tasktype"), "B"))
                //子任务不添加前置任务
                .filter(task -> task.getDynamicObject("parent") == null)
                .collect(Collectors.toMap(task -> task.getDynamicObject("implitemrel").getLong("id"), task -> task, (o1, o2) -> o1));
        Set<Long> implItemIdSet = implTaskMapping.keySet();
        implPreImplMapping.entrySet().forEach(entry -> {
            Long implId = entry.getKey();
            DynamicObjectCollection preImpl = entry.getValue();
            // The map keys come from the same non-skipped config-mode rows that received execution
            // tasks, so this lookup finds a task.
            DynamicObject currTask = implTaskMapping.get(implId);
            DynamicObjectCollection docs = currTask.getDynamicObjectCollection("pretask");
            preImpl.stream().map(pre -> pre.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).map(pre -> pre.getLong("id"))
                    .forEach(preImplId -> {
                        //实施计划只有部分子计划被选中加载 应滤除另一部分
                        if (!implItemIdSet.contains(preImplId)) {
                            return;
                        }
                        DynamicObject dy = new DynamicObject(docs.getDynamicObjectType());
                        dy.set("fbasedataid", implTaskMapping.get(preImplId));
                        docs.add(dy);
                    });

            // A task whose front items were all filtered out keeps status B and the begin time
            // from structInitTask.
            if (CollectionUtils.isEmpty(docs)) {
                return;
            }
            currTask.set("pretask", docs);
            //有前置任务应设置任务状态是未开始
            currTask.set("taskstatus", "A");
            currTask.set("taskbegintime", null);
        });
    }

    /**
     * Saves plans, then tasks, then sends messages inside one required transaction. Any exception
     * marks the transaction for rollback, is logged and yields false, and the handle is closed in
     * every case. Only top-level tasks are messaged, so child tasks produce no messages.
     */
    private boolean savePlanAndTask(List<DynamicObject> currInitTasks, Map<String, DynamicObject> cacheInitPlanMap) {
        TXHandle required = TX.required();
        try {
            initPlanEntityService.save(cacheInitPlanMap.values().stream().collect(Collectors.toList()).toArray(new DynamicObject[0]));
            initTaskEntityService.save(currInitTasks.toArray(new DynamicObject[0]));
            sendMsg(currInitTasks.stream().filter(task -> task.getDynamicObject("parent") == null).collect(Collectors.toList()));
        } catch (Exception e) {
            required.markRollback();
            LOG.error(e);
            return false;
        } finally {
            required.close();
        }
        return true;
    }

    /**
     * Reloads the tasks by id so their leader and plan are read as stored, then builds one message
     * per task addressed to its leader, sent as the current user and tied to the task form entity
     * and the task id. All messages are saved together before the async job is started.
     */
    private void sendMsg(List<DynamicObject> currInitTasks) {
        List<InitMessageInfo> messageInfos = new ArrayList<>();
        List<Long> ids = currInitTasks.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
        DynamicObject[] taskList = initTaskEntityService.getTaskByIds(ids);
        Arrays.stream(taskList).forEach(task -> {
            List<Long> receivers = new ArrayList<>();
            receivers.add(Long.valueOf(task.getDynamicObject("taskleader").getLong("id")));
            // The current user is fetched again for each task.
            DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");
            InitMessageInfo info = new InitMessageInfoBuilder()
                    .buildReceivers(receivers)
                    .buildSenderName(currentUser.getString("name"))
                    .buildSenderId(currentUser.getLong("id"))
                    .buildEntityName("hric_inittaskform")
                    .buildEntityId(task.getLong("id"))
                    .buildContent(buildContent(task, task.getDynamicObject("belongplan")))
                    .buildTitle(PlanMsgEnum.MESSAGE_TITLE.get())
                    .buildTag(PlanMsgEnum.MESSAGE_TAG.get())
                    .build();
            messageInfos.add(info);
        });
        MessageSendServiceHelper.saveMessage(messageInfos);
        AsyncTaskServiceHelper.startJob();
    }

    /**
     * Type B tasks get the execution text and every other type the verification text; both include
     * the plan person's name and the task name.
     */
    private String buildContent(DynamicObject task, DynamicObject plan) {
        if (HRStringUtils.equals(task.getString("tasktype"), "B")) {
            return String.format(Locale.ROOT, PlanMsgEnum.IMPLITEM_EXECUTE_MSG.get(),
                    plan.getDynamicObject("planperson").getString("name"),
                    task.getString("name"));
        }
        return String.format(Locale.ROOT, PlanMsgEnum.DATA_VERIFY_MSG.get(),
                plan.getDynamicObject("planperson").getString("name"),
                task.getString("name"));
    }

    /**
     * Fills the fields shared by both task kinds, including an id polled from the reserved queue,
     * then branches. A verification request goes to createImplItemExeTask. Otherwise an execution
     * task is finished here with prefix plan number plus "-Z", type B, status B and begin time
     * now.
     */
    private void structInitTask(StructTaskBo structTaskBo, List<DynamicObject> currInitTasks) {
        DynamicObject initTask = structTaskBo.getInitTask();
        DynamicObject plan = structTaskBo.getPlan();
        DynamicObject entryRow = structTaskBo.getEntryRow();
        Date currDate = structTaskBo.getCurrDate();
        Long currUser = structTaskBo.getCurrUser();
        initTask.set("id", structTaskBo.getIdQueue().poll());
        initTask.set("belongplan", plan.getLong("id"));
        initTask.set("taskaccepttime", currDate);
        initTask.set("creator", currUser);
        initTask.set("createtime", currDate);
        initTask.set("implitemrel", entryRow.getDynamicObject("implitem"));
        initTask.set("listseq", entryRow.getDynamicObject("implitem").getInt("listseq"));
        String parentNum = plan.getString("number");
        if (structTaskBo.isDataVerify()) {
            createImplItemExeTask(structTaskBo, initTask, entryRow, parentNum, currInitTasks);
            return;
        }
        // For example, with N-Z0001 and N-Z0002 already recorded, this yields N-Z0003.
        initTask.set("number", getTaskNumber(structTaskBo.getTaskNumbers(), parentNum + "-Z"));
        initTask.set("tasktype", "B");
        initTask.set("name", entryRow.getLocaleString("itemname").getLocaleValue() + PlanMsgEnum.EXECUTE.get());
        Object executePerson = entryRow.get("executeperson");
        // The person field may hold a loaded object or a bare key; either way only the key is
        // stored.
        if (executePerson instanceof DynamicObject) {
            initTask.set("taskleader", ((DynamicObject) executePerson).getPkValue());
        } else {
            initTask.set("taskleader", executePerson);
        }
        initTask.set("taskstatus", "B");
        initTask.set("taskbegintime", currDate);
        // Execution tasks start with no front tasks; handlePreTask adds them later.
        initTask.set("pretask", null);
        currInitTasks.add(initTask);
    }

    /**
     * Completes the verification task. It gets prefix "-Y", type C, status A, the leader from the
     * verifier field, and one front task: the row's execution task, passed in as the pre task.
     */
    private void createImplItemExeTask(StructTaskBo structTaskBo, DynamicObject initTask, DynamicObject entryRow, String parentNum, List<DynamicObject> currInitTasks) {
        initTask.set("number", getTaskNumber(structTaskBo.getTaskNumbers(), parentNum + "-Y"));
        initTask.set("tasktype", "C");
        initTask.set("name", entryRow.getLocaleString("itemname").getLocaleValue() + PlanMsgEnum.VERIFICATION.get());
        Object verifyPerson = entryRow.get("verifyperson");
        if (verifyPerson instanceof DynamicObject) {
            initTask.set("taskleader", ((DynamicObject) verifyPerson).getPkValue());
        } else {
            initTask.set("taskleader", verifyPerson);
        }
        initTask.set("taskstatus", "A");
        structPreTask(structTaskBo.getPreTask(), initTask);
        currInitTasks.add(initTask);
    }

    /**
     * Appends one pretask row that points to executeTask, then writes the collection back to the
     * task.
     */
    private void structPreTask(DynamicObject executeTask, DynamicObject initTask) {
        DynamicObjectCollection docs = initTask.getDynamicObjectCollection("pretask");
        DynamicObject dy = new DynamicObject(docs.getDynamicObjectType());
        dy.set("fbasedataid", executeTask);
        docs.add(dy);
        initTask.set("pretask", docs);
    }

    /**
     * Maps each non-skipped row's item id to its front-item collection, excluding rows with no
     * item or no front items. If several cached plans hold the same item, the last one visited
     * wins.
     */
    private void saveImplPreImplMappingRel(Map<Long, DynamicObjectCollection> implPreImplMapping, Map<String, DynamicObject> cacheInitPlanMap) {
        cacheInitPlanMap.values().stream()
                .filter(plan -> AppConstants.CONFIG_MODE_LIST.contains(plan.getString("configmode")))
                .forEach(plan -> {
                    DynamicObjectCollection dys = plan.getDynamicObjectCollection("itementryentity");
                    //跳过的实施项不参与前置关系
                    dys.stream().filter(it -> !it.getBoolean("isskip"))
                            .filter(it -> it.getDynamicObject("implitem") != null).forEach(doc -> {
                        DynamicObject implItem = doc.getDynamicObject("implitem");
                        DynamicObjectCollection mulFrontImpl = doc.getDynamicObjectCollection("mulfrontimpl");
                        if (CollectionUtils.isNotEmpty(mulFrontImpl)) {
                            implPreImplMapping.put(implItem.getLong("id"), mulFrontImpl);
                        }
                    });
                });
    }

    /**
     * Numbers run in sequence per prefix. The count of recorded numbers starting with the prefix
     * plus one is zero-padded to four digits, and the result is recorded for later calls. For
     * example, prefix N-Y with nothing recorded gives N-Y0001. Past 9999 the suffix grows to five
     * digits.
     */
    private String getTaskNumber(List<String> taskNumbers, String taskNumberPrefix) {
        long numCount = taskNumbers.stream().filter(num -> num.startsWith(taskNumberPrefix)).count();
        String taskNumber;
        if (numCount == 0) {
            taskNumber = taskNumberPrefix + "0001";
        } else {
            taskNumber = taskNumberPrefix + String.format(Locale.ROOT, "%04d", numCount + 1);
        }
        taskNumbers.add(taskNumber);
        return taskNumber;
    }

    /**
     * Collects enabled item ids from the template item entry of each config-mode template.
     */
    private void saveImplItemId(DynamicObject[] planTempArr, Set<Long> implItemIdSet) {
        Arrays.stream(planTempArr)
                .filter(plan -> AppConstants.CONFIG_MODE_LIST.contains(plan.getString("configmode")))
                .forEach(plan -> {
                    DynamicObjectCollection implItemEntry = plan.getDynamicObjectCollection("hric_ptplitementry");
                    Set<Long> entryImplItemIdSet = implItemEntry.stream().map(impl -> impl.getDynamicObject("fbasedataid"))
                            .filter(Objects::nonNull).filter(impl -> HRStringUtils.equals(impl.getString("enable"), "1"))
                            .map(impl -> impl.getLong("id")).collect(Collectors.toSet());
                    implItemIdSet.addAll(entryImplItemIdSet);
                });
    }

    /**
     * Returns one message per number used by more than one cached plan, each ending in a newline.
     * For example, plans A and B both numbered N give one message for N naming "A、B".
     */
    private StringBuilder interfaceDataCheck(List<PlanVO> planVOList,
                                             Map<String, DynamicObject> cacheInitPlanMap) {
        Map<String, Integer> numberMap = new HashMap<>();
        List<String> repeatNumberList = Lists.newArrayList();
        cacheInitPlanMap.values().forEach(plan -> {
            PlanVO planVo = new PlanVO(plan.getLocaleString("name"), plan.getString("number"));
            planVOList.add(planVo);
            recordRepeatNumber(numberMap, planVo.getNumber());
        });
        numberMap.keySet().forEach(number -> {
            if (numberMap.get(number) > 1) {
                repeatNumberList.add(number);
            }
        });
        StringBuilder sb = new StringBuilder();
        repeatNumberList.forEach(repeatNumber -> {
            String planNameStr = planVOList.stream()
                    .filter(planVO -> HRStringUtils.equals(repeatNumber, planVO.getNumber()))
                    .map(PlanVO::getName)
                    .map(ILocaleString::getLocaleValue)
                    .collect(Collectors.joining("、", "\"", "\""));
            String msgTip = String.format(Locale.ROOT, PlanMsgEnum.PLAN_NUMBER_REPEAT_MSG.get(),
                    planNameStr, repeatNumber);
            sb.append(msgTip).append("\n");
        });
        return sb;
    }

    /**
     * Counts occurrences: the first sighting stores 1 and each repeat adds 1.
     */
    private void recordRepeatNumber(Map<String, Integer> numberMap, String number) {
        int i = 1;
        if (numberMap.get(number) != null) {
            i = numberMap.get(number) + 1;
        }
        numberMap.put(number, i);
    }

    /**
     * Attaches to this node every unplaced template whose parent id equals the node id, in list
     * order, and recurses into each child before moving on, so the tree is built depth-first. All
     * levels share one list, and the removed flag stops a template from being placed twice. When
     * plans are loaded, each child's plan is created before its own children, so a parent plan is
     * always cached when a child looks for it.
     */
    private void structTree(StructTreeBo structTreeBo) {
        TreeNode node = structTreeBo.getTreeNode();
        List<PlanTempBo> planTempBoList = structTreeBo.getPlanTempBoList();
        boolean loadPlan = structTreeBo.isLoadPlan();
        Date currDate = structTreeBo.getCurrDate();
        Long currUser = structTreeBo.getCurrUser();
        Map<String, DynamicObject> cacheInitPlanMap = structTreeBo.getCacheInitPlanMap();
        // A node that already has children, or an empty template list, ends the recursion.
        if (!CollectionUtils.isEmpty(node.getChildren()) || ObjectUtils.isEmpty(planTempBoList)) {
            return;
        }
        String childrenId = node.getId();
        for (PlanTempBo planTempBo : planTempBoList) {
            if (planTempBo.isRemove()) {
                continue;
            }
            DynamicObject planTempDyc = planTempBo.getPlanTempDy();
            String parentId = planTempDyc.getDynamicObject("parent").getString("id");
            if (HRStringUtils.equals(parentId, childrenId)) {
                //父节点的id，节点的id，节点名称
                TreeNode sonNode = new TreeNode(childrenId, planTempDyc.getString("id"), planTempDyc.getString("planname"));
                //设置节点初始展开
                sonNode.setIsOpened(true);
                // Marked as removed before recursing, so deeper calls walking the same list skip
                // it.
                planTempBo.remove();
                node.addChild(sonNode);
                //根据树形结构加载实施计划
                if (loadPlan) {
                    initNodePlan(new InitPlanBo(planTempDyc, currDate, currUser, cacheInitPlanMap, structTreeBo.getIdQueue(), structTreeBo.getImplItemIdSet()));
                }
                //递归下去
                structTree(new StructTreeBo(sonNode, planTempBoList, loadPlan, currDate, currUser, cacheInitPlanMap, structTreeBo.getImplItemIdSet(), structTreeBo.getIdQueue()));
            }
        }
    }

    /**
     * Walks up from a matching template through its parents, adding each one not yet seen. It
     * stops at the root, which the caller already added, or at a template already in idMap, whose
     * ancestors are then already present.
     */
    private void buildResultTplList(DynamicObject tpl, Map<Long, Long> idMap, List<DynamicObject> result, Map<Long, DynamicObject> allTplMap) {
        if (idMap.containsKey(tpl.getLong("id")) || tpl.getLong("parent.id") == 0L) {
            return;
        }
        result.add(tpl);
        idMap.put(tpl.getLong("id"), tpl.getLong("id"));
        buildResultTplList(allTplMap.get(tpl.getLong("parent.id")), idMap, result, allTplMap);
    }

    /**
     * Creates an unsaved plan for one template node and caches it under the template id, which is
     * how children later find their parent plan. The plan id also serves as the master id, and the
     * number comes from the code rule or stays empty when no rule exists.
     */
    private void initNodePlan(InitPlanBo initPlanBo) {
        DynamicObject planTempDyc = initPlanBo.getPlanTempDyc();
        Map<String, DynamicObject> cacheInitPlanMap = initPlanBo.getCacheInitPlanMap();
        String nodeId = planTempDyc.getString("id");
        //生成相关数据
        Long id = initPlanBo.getIdQueue().poll();
        DynamicObject plan = initPlanEntityService.generateEmptyDynamicObject();
        plan.set("id", id);
        plan.set("masterid", id);
        plan.set("number", hasCodeRule(plan));
        plan.set("name", planTempDyc.getLocaleString("planname"));
        DynamicObject parent = planTempDyc.getDynamicObject("parent");
        // A child gets a parent and a struct number only if its parent plan is already cached; the
        // struct number is the parent's plus "!" plus its own id as a string. A top-level plan's
        // struct number is its own id alone. A child whose parent plan is missing gets neither.
        if (parent != null) {
            String parentId = parent.getString("id");
            DynamicObject parentPlan = cacheInitPlanMap.get(parentId);
            if (parentPlan != null) {
                String parentPlanStructNumber = parentPlan.getString("structnumber");
                plan.set("parent", parentPlan);
                plan.set("structnumber", parentPlanStructNumber + "!" + ID.toStringId(id));
            }
        } else {
            plan.set("parent", null);
            plan.set("structnumber", ID.toStringId(id));
        }
        plan.set("industrytype", planTempDyc.getDynamicObject("industrytype"));
        plan.set("layer", planTempDyc.getInt("layer"));
        plan.set("planstatus", "B");
        plan.set("plantype", "A");
        plan.set("datarange", planTempDyc.getLocaleString("plandescription"));
        plan.set("group", handleMulBasedata(planTempDyc, "ptplplbizarea"));
        plan.set("bizsubarea", handleMulBasedata(planTempDyc, "ptplplbizsubarea"));
        plan.set("status", "C");
        plan.set("enable", "1");
        plan.set("creator", initPlanBo.getCurrUser());
        plan.set("createtime", initPlanBo.getCurrDate());
        String configMode = planTempDyc.getString("configmode");
        // Only templates whose config mode is in CONFIG_MODE_LIST produce item rows.
        if (AppConstants.CONFIG_MODE_LIST.contains(configMode)) {
            initImplItemEntry(plan, planTempDyc, initPlanBo.getImplItemIdSet());
        }
        plan.set("configmode", configMode);
        cacheInitPlanMap.put(nodeId, plan);
    }

    /**
     * Adds one row per enabled item of the template, in ascending listseq order, copying the
     * item's name, types, group, subarea, scene and object scope. Front items are kept only when
     * their id is in implItemIdSet, so a row never points outside the loaded templates. For
     * example, fronts 3 and 9 with only 3 collected keep just 3.
     */
    private void initImplItemEntry(DynamicObject plan, DynamicObject planTempDyc, Set<Long> implItemIdSet) {
        DynamicObjectCollection implItemEntry = plan.getDynamicObjectCollection("itementryentity");
        DynamicObjectCollection tempImplItem = planTempDyc.getDynamicObjectCollection("hric_ptplitementry");
        tempImplItem.stream()
                .map(implItem -> implItem.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull).filter(implItem -> HRStringUtils.equals(implItem.getString("enable"), "1"))
                .sorted(Comparator.comparing(implItem -> implItem.getLong("listseq")))
                .forEach(implItem -> {
                    DynamicObject implItemRow = implItemEntry.addNew();
                    implItemRow.set("implitem", implItem);
                    implItemRow.set("itemname", implItem.getLocaleString("name"));
                    implItemRow.set("impltype", implItem.getString("impltype"));
                    implItemRow.set("implsubtype", implItem.getString("implsubtype"));
                    implItemRow.set("implgroup", implItem.getDynamicObject("group"));
                    implItemRow.set("implbizsubarea", implItem.getDynamicObject("bizsubarea"));
                    implItemRow.set("usescene", implItem.getString("usescene"));
                    implItemRow.set("entityobjscope", implItem.getDynamicObject("entityobjscope"));
                    DynamicObjectCollection mulFrontImpl = implItem.getDynamicObjectCollection("mulfrontimpl");
                    MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
                    mulFrontImpl.forEach(impl -> {
                        long implId = impl.getLong("fbasedataid_id");
                        if (!implItemIdSet.contains(implId)) {
                            return;
                        }
                        DynamicObject preImpl = new DynamicObject(mulFrontImpl.getDynamicObjectType());
                        preImpl.set("fbasedataid_id", implId);
                        preImpl.set("fbasedataid", impl.getDynamicObject("fbasedataid"));
                        dys.add(preImpl);
                    });
                    implItemRow.set("mulfrontimpl", dys);

                });
    }

    /**
     * Returns the number generated by the plan code rule, or an empty string when no rule exists.
     * Any failure is logged and rethrown as KDHricException, which stops the plan being built.
     */
    private String hasCodeRule(DynamicObject plan) {
        try {
            boolean isExist = CodeRuleServiceHelper.isExist("hric_initplan", plan, null);
            if (!isExist) {
                return "";
            }
            return CodeRuleServiceHelper.getNumber("hric_initplan", plan, null);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new KDHricException(e.getMessage());
        }
    }

    /**
     * Copies a multi-select base-data field into a new collection whose rows use the type of the
     * first source row. Each new row's fbasedataid is set from the value at property index 1 of
     * the matching source row. An empty source yields a new empty collection.
     */
    private DynamicObjectCollection handleMulBasedata(DynamicObject planTempDyc, String mulBasedataField) {
        if (CollectionUtils.isEmpty(planTempDyc.getDynamicObjectCollection(mulBasedataField))) {
            return new MulBasedataDynamicObjectCollection();
        }
        DynamicObjectType type = planTempDyc.getDynamicObjectCollection(mulBasedataField).get(0).getDynamicObjectType();
        MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
        planTempDyc.getDynamicObjectCollection(mulBasedataField).forEach(dyc -> {
            DynamicObject dynamicObject = new DynamicObject(type);
            dynamicObject.set("fbasedataid", dyc.get(1));
            dys.add(dynamicObject);
        });
        return dys;
    }

    /**
     * Splits an execution task into child tasks when the row's item has category 1. It creates one
     * child per base entry that has an item, numbered as the parent number plus "-" plus the
     * entry's 1-based position, for example N-Z0001-2 for the second entry. Entries without an
     * item are logged and skipped but keep their position, so numbers can have gaps.
     */
    private void handleSonTask(Long planId, DynamicObject doc, DynamicObject parentTask, Queue<Long> idQueue, List<DynamicObject> currInitTasks) {
        String parentTaskNumber = parentTask.getString("number");
        DynamicObject implItem = doc.getDynamicObject("implitem");
        if (implItem == null) {
            LOG.info("[HRIC] The task:{} relation implItem is empty", parentTaskNumber);
            return;
        }
        String category = implItem.getString("category");
        //种类为1时才拆分为子任务
        if (!HRStringUtils.equals(category, "1")) {
            return;
        }
        DynamicObjectCollection baseImplEntry = implItem.getDynamicObjectCollection("baseimplentry");
        // The executor may be a loaded object or a raw key; both are parsed into a long, so the
        // field must be filled.
        Object executePerson = doc.get("executeperson");
        long taskLeader;
        if (executePerson instanceof DynamicObject) {
            taskLeader = Long.parseLong(((DynamicObject) executePerson).getPkValue().toString());
        } else {
            taskLeader = Long.parseLong(executePerson.toString());
        }
        parentTask.set("haschildren", 1);
        // One fresh id is offered per base entry before any child polls, keeping the shared queue
        // ahead of the children's needs.
        baseImplEntry.forEach(baseImplItem -> idQueue.offer(ID.genLongId()));
        //编号规则从1开始算
        baseImplEntry.stream().forEach(baseImplItem -> {
            DynamicObject sonImplItem = baseImplItem.getDynamicObject("implitem");
            if (sonImplItem == null) {
                LOG.info("[HRIC] The task:{} has sonTask relation implItem is empty", parentTaskNumber);
                return;
            }
            DynamicObject sonTask = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_inittask"));
            sonTask.set("number", parentTaskNumber + "-" + (baseImplEntry.indexOf(baseImplItem) + 1));
            sonTask.set("taskleader", taskLeader);
            sonTask.set("belongplan", planId);
            sonTask.set("parent", parentTask);
            sonTaskValSetter(sonTask, sonImplItem, idQueue);
            currInitTasks.add(sonTask);
        });
    }

    /**
     * Children get status B and type B, like an execution task. Their accept and create times come
     * from separate new Date calls rather than the batch time used for their parent.
     */
    private void sonTaskValSetter(DynamicObject sonTask, DynamicObject sonImplItem, Queue<Long> idQueue) {
        sonTask.set("id", idQueue.poll());
        sonTask.set("name", sonImplItem.getLocaleString("name").getLocaleValue() + PlanMsgEnum.EXECUTE.get());
        sonTask.set("taskaccepttime", new Date());
        sonTask.set("creator", RequestContext.get().getCurrUserId());
        sonTask.set("createtime", new Date());
        sonTask.set("implitemrel", sonImplItem);
        sonTask.set("taskstatus", "B");
        sonTask.set("tasktype", "B");
    }


}
