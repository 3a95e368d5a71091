/*
 * Reads, deletes and updates initialization plans of entity hric_initplan through one shared
 * helper, mostly by parent id or by a structnumber prefix, where a plan's structnumber holds its
 * ancestors' numbers joined by '!'. Finishing runs upward: updateParentPlanStatusPositive checks a
 * plan's tasks, then marks the plan and its ancestors "C" from the bottom while each level's
 * children are all C or D. Undoing runs the other way: batchUpdateParentPlanStatusNegative puts
 * owning plans and all their ancestors back to "B". Both paths collect messages through buildInfo
 * and save them only after the plans are written. A separate initfinish flag is raised from
 * execute tasks to plans and then up the tree by updateCurrTaskBelongPlanFinishStatus,
 * updateParentPlanFinishStatus and the recursive findParent.
 */
package kd.hrmp.hric.bussiness.service;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.InitMessageInfoBuilder;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.DateUtils;

/**
 * 初始化计划服务类
 */
public class InitPlanServiceHelper {

    private static Log LOG = LogFactory.getLog(InitPlanServiceHelper.class);

    /**
     * Every query, load, save, update and delete in this class goes through this one helper bound
     * to hric_initplan, so all methods read and write the same table.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_initplan");

    /**
     * Statuses accepted by getImplItemPlanByStructNumber; the class's own comments call "B"
     * executing and "C" finished.
     */
    private static final List<String> PLANSTATUS_LIST = ImmutableList.of("B", "C");

    /**
     * Filled by getPlanByBizArea with a ready-made id list that is inserted into the in-clause as
     * given, so the caller must pass comma-separated ids; only the fid column is read back.
     */
    private static final String QUERY_BIZSUBZREA_SQL = "select fid from t_hric_bizsubarearange where fbasedataid in (%s) ";

    /**
     * A count(1) query always returns exactly one row, which getBizAreaCountByPlanId reads with
     * get(0).
     */
    private static final String QUERY_GROUP_SQL = "select count(1) as count from t_hric_grouprange where fid = %s";

    private static final String QUERY_BIZSUBAREACOUNT_SQL = "select count(1) as count from t_hric_bizsubarearange where fid = %s";

    /**
     * 静态方法，根据父级ID查询下级数据
     *
     * @param id 父级ID
     * @return 数据集
     */
    public static DynamicObject[] getInitPlansById(Long id) {
        // Matches direct children only (parent equals id) and applies no status filter, unlike the
        // structnumber-based queries below.
        return serviceHelper.loadDynamicObjectArray(new QFilter("parent", "=", id).toArray());
    }

    /**
     * 根据结构码获取下面所有数据
     *
     * @param structNumber 结构码
     * @return 数据集
     */
    public static DynamicObject[] getInitPlansByStructNumber(String structNumber) {
        // A "like prefix%" match returns the plan itself plus every descendant, leaving out status
        // "E"; it is a plain string prefix, so "001" also matches "0010".
        return serviceHelper.loadDynamicObjectArray(new QFilter("structnumber", "like", structNumber + "%")
                .and("planstatus", "!=", "E").toArray());
    }

    /**
     * 根据计划parentId集合 获取下面所有的任务
     *
     * @param ids 父级计划id集合
     * @return
     */
    public static DynamicObject[] getSubInitPlansByParentIds(List<Long> ids) {
        // Empty or null results are turned into an empty array so callers such as
        // updateParentPlansPositive can stream the result without a null check.
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(
                new QFilter("parent", "in", ids).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 根据计划parentId 获取下面所有的任务
     *
     * @param id 父级计划id
     * @return
     */
    public static DynamicObject[] getSubInitPlansByParentId(Long id) {
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(
                new QFilter("parent", "=", id).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 根据当前结构码获取下面所有计划
     *
     * @param structNumber 当前结构码
     * @return 下面所有计划
     */
    public static DynamicObject[] getSubInitPlansByStructNumber(String structNumber){
        // Same prefix match as getInitPlansByStructNumber, but limited to the config modes in
        // AppConstants.CONFIG_MODE_LIST and with no status filter.
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(
                new QFilter("structnumber", "like", structNumber + "%")
                        .and("configmode", "in", AppConstants.CONFIG_MODE_LIST).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 根据task结构码集合批量获取计划
     *
     * @param structNumbers 从task层面获取到的结构码集合
     * @return 计划集合
     */
    public static DynamicObject[] getSubInitPlansByStructNumbers(List<String> structNumbers){
        // Slot 1 is built inside the lambda, which is why an array is used; the result is
        // configmode AND (prefix1 OR prefix2 ...). For ["001","002"] this gives like "001%" OR
        // like "002%".
        QFilter[] filters = new QFilter[]{new QFilter("configmode", "in", AppConstants.CONFIG_MODE_LIST), null};
        structNumbers.forEach(structNumber -> {
            if (filters[1] == null) {
                filters[1] = new QFilter("structnumber", "like", structNumber + "%");
            } else {
                filters[1] = filters[1].or(new QFilter("structnumber", "like", structNumber + "%"));
            }
        });
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(filters);
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 根据当前结构码获取下面所有计划
     *
     * @param structNumber 当前结构码
     * @return 下面所有计划
     */
    public static DynamicObject[] getSubPlanIdsByStructNumber(String structNumber){
        // Selects only id, a lighter form of getSubInitPlansByStructNumber for callers that just
        // need identifiers.
        DynamicObject[] dys = serviceHelper.query("id",
                new QFilter("structnumber", "like", structNumber + "%")
                        .and("configmode", "in", AppConstants.CONFIG_MODE_LIST).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    public static void delInitPlans(Long[] ids) {
        serviceHelper.delete(ids);
    }

    /**
     * 获取所有一级计划及计划名
     *
     * @return 计划名map
     */
    public static Map<Long, String> getAllMasterPlanName() {
        // layer 1 marks the top-level plans, per the method's javadoc.
        DynamicObject[] dys = serviceHelper.query("id,name", new QFilter[]{new QFilter("layer", "=", 1)});
        if (ObjectUtils.isEmpty(dys)) {
            return new HashMap<>();
        }
        Map<Long,String> allNameMap = new HashMap<>();
        Arrays.stream(dys).forEach(dyc -> {
            // A repeated id would replace the earlier name; the return value of put is not used.
            String s = allNameMap.put(dyc.getLong("id"),dyc.getString("name"));
        });
        return allNameMap;
    }

    /**
     * 获取全部初始化计划
     *
     * @return
     */
    public static List<DynamicObject> getAllPlan() {
        // Loads only id and structnumber, so the returned objects are not fit for saving back.
        QFilter qFilter = new QFilter("planstatus", "!=", "E");
        DynamicObject[] dys = serviceHelper.query("id,structnumber", new QFilter[]{qFilter});
        if (ObjectUtils.isEmpty(dys)) {
            return new ArrayList<>();
        }
        return ConvertUtils.transferArrayToList(dys);
    }

    /**
     * 根据ID获取计划对象
     *
     * @param id
     * @return 计划对象
     */
    public static DynamicObject getPlansById(Long id) {
        return serviceHelper.loadDynamicObject(new QFilter("id", "=", id).toArray());
    }

    /**
     * 根据ID获取计划对象
     *
     * @param ids
     * @return
     */
    public static DynamicObject[] getPlansByIdList(List<Long> ids) {
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    public static DynamicObject[] getPlanStructNumberByIdList(List<Long> ids) {
        // Loads only id, structnumber and name for the given ids.
        DynamicObject[] dys = serviceHelper.query("id,structnumber,name", new QFilter("id", "in", ids).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    public static Object updatePlanInfo(DynamicObject[] dys) {
        return serviceHelper.update(dys);
    }

    /**
     * 删除一级计划
     *
     * @param ids
     * @return void
     */
    public static void delMasterPlans(Long[] ids) {
        // An empty array returns without a database call; a null array would throw here.
        if (ids.length == 0) {
            return;
        }
        // The OR filter deletes the given plans and their direct children in one call;
        // grandchildren match neither clause.
        QFilter qFilter = new QFilter("id", "in", ids);
        //计划同时删除一级计划和下级计划
        serviceHelper.deleteByFilter(new QFilter[]{qFilter.or(new QFilter("parent", "in", ids))});
    }

    /**
     * 删除二级计划
     *
     * @param ids
     * @return void
     */
    public static void delSonPlans(Long[] ids) {
        // Only the children are deleted here, never the plans in ids themselves.
        if (ids.length == 0) {
            return;
        }
        //删除下级计划
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("parent", "in", ids)});
    }


    /**
     * 初始化计划执行更新父级单据状态
     *
     * @param type         调用类型  0 任务  1 计划
     * @param implWorkPlan 当前计划
     */
    @SuppressWarnings("squid:S1871")
    public static void updateParentPlanStatusPositive(String type, DynamicObject implWorkPlan) {
        // Only type "1" (plan call) does anything; type "0" or any other value returns without
        // changes.
        DynamicObject parentPlan = null;
        // 计划调用
        if (HRStringUtils.equals(type, "1")) {
            // belongplan is read only for its id and reloaded in full, since the embedded
            // reference may carry few fields.
            parentPlan = implWorkPlan.getDynamicObject("belongplan");
            parentPlan = InitPlanServiceHelper.getPlansById(parentPlan.getLong("id"));
            // Stops if the owning plan is gone or if any of its tasks whose tasktype is not "A" is
            // still outside status C or D.
            if (HRObjectUtils.isEmpty(parentPlan) || !validateTaskAllFinished(parentPlan.getLong("id"))) {
                return;
            }
            // 更新上级单据状态
            updateParentPlansPositive(parentPlan);
        }
    }

    /**
     * 自当前计划向上将下级全部已完成的计划更新为已完成
     *
     * @param currentPlan 当前计划
     */
    private static void updateParentPlansPositive(DynamicObject currentPlan) {
        // The structnumber must be present on currentPlan, which is why the caller passes the
        // fully loaded plan.
        String structNumber = currentPlan.getString("structnumber");
        // 排序后计划集合 (从下往上排序) （包括最顶级）
        DynamicObject[] planList = getAllParentPlans(structNumber);
        DynamicObject root = planList[planList.length - 1];

        // 初次筛选计划 用于后续逻辑判空
        List<Long> idList = Arrays.stream(planList).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // Loads full children of every plan in the chain; these are the objects saved later,
        // because getAllParentPlans selects only a few fields. The root is nobody's child, so it
        // is added separately at the next step.
        DynamicObject[] allPlans = getSubInitPlansByParentIds(idList);

        // 计划集合map 用于后续更改状态
        Map<Long, DynamicObject> planMap = Arrays.stream(allPlans).collect(Collectors.toMap(
                dyn -> dyn.getLong("id"),
                dyn -> dyn));
        // Only the root's lightweight row from getAllParentPlans ends up in the map; it is
        // replaced by a full load in the loop.
        planMap.put(root.getLong("id"), root);

        // Each ancestor in the chain is the parent of the chain entry before it, which was loaded
        // at the previous step, so parentMap always has a list for the ancestors checked in the
        // loop.
        Map<Long, List<DynamicObject>> parentMap = getParentSonMap(allPlans);

        List<DynamicObject> dynList = new ArrayList<>(planList.length);
        List<InitMessageInfo> infoList = new ArrayList<>();
        // 从下往上判定 计划下方的配置任务是否全部已完成 如果是则将计划状态设置为已完成
        for (DynamicObject plan : planList) {
            Long planId = plan.getLong("id");
            // The current plan is always marked finished because the caller already checked its
            // tasks. Each ancestor is marked only if all its children are C or D, and the first
            // ancestor that fails stops the climb. For example, with chain [P3, P2, P1], P3 is
            // marked, P2 is marked if its children are all done, and a child of P1 still at B
            // stops the loop before P1.
            if (planId != currentPlan.getLong("id")
                    && (HRObjectUtils.isEmpty(plan) || !validateSubPlanAllFinished(
                    planId, parentMap)
            )) {
                break;
            }
            DynamicObject planDyn = planMap.get(planId);
            // The identity check picks out the lightweight root object so it can be reloaded in
            // full before it is updated.
            if (planDyn == root) {
                planDyn = InitPlanServiceHelper.getPlansById(root.getLong("id"));
            }
            // The old status is read before it is overwritten, so a plan that was already C is
            // saved again with a new actualenddate but gets no message.
            boolean isFinished = HRStringUtils.equals("C", planDyn.getString("planstatus"));
            planDyn.set("planstatus", "C");
            planDyn.set("actualenddate", new Date());
            dynList.add(planDyn);
            // 已完成的计划不再发送消息
            if (!isFinished) {
                buildInfo(planDyn, infoList);
            }
        }

        // Plans are written before messages are saved, so a failed update leaves no messages
        // behind.
        if (!CollectionUtils.isEmpty(dynList)) {
            serviceHelper.update(dynList.toArray(new DynamicObject[dynList.size()]));
        }
        if (!CollectionUtils.isEmpty(infoList)) {
            MessageSendServiceHelper.saveMessage(infoList);
        }
    }


    /**
     * 消息
     *
     * @param infoList 消息集合
     */
    private static void buildInfo(DynamicObject plan, List<InitMessageInfo> infoList) {
        // The receiver is the plan person's id whether the field arrives as a referenced object or
        // as a raw id value; a plan with no person gets an empty receiver list.
        List<Long> receivers = new ArrayList<>();
        if (null != plan.get("planperson")) {
            receivers.add(plan.get("planperson") instanceof DynamicObject
                    ? plan.getDynamicObject("planperson").getLong("id") : plan.getLong("planperson"));
        }
        // The sender is the current user; only name is requested, and id is read alongside it.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");
        //计划状态变更为执行中
        String content;
        // Callers set the new status before calling, so the undo path (status B) gets the
        // executing text and the finish path (status C) falls to the completed branch.
        if (HRStringUtils.equals(plan.getString("planstatus"), "B")) {
            InitMessageInfo info = new InitMessageInfoBuilder().buildReceivers(receivers)
                    .buildSenderName(currentUser.getString("name")).buildSenderId(currentUser.getLong("id"))
                    .buildEntityName("hric_initplandetail")
                    .buildEntityId(plan.getLong("id"))
                    .buildContent(String.format(Locale.ROOT, ResManager.loadKDString("您负责的%s状态已更新为执行中", "InitPlanServiceHelper_4", "hrmp-hric-business"), plan.getString("name")))
                    .buildTitle(ResManager.loadKDString("初始化计划状态更新提醒", "InitPlanServiceHelper_2", "hrmp-hric-business"))
                    .buildTag(ResManager.loadKDString("重要,必读!", "InitPlanServiceHelper_3", "hrmp-hric-business")).build();
            infoList.add(info);
        } else {
            // A plan without a parent is top-level, and its message asks the person to run the
            // completion step by hand; the inserted type word depends on configmode "A" versus any
            // other mode.
            if (null == plan.get("parent")) {
                String typeStr;
                if (HRStringUtils.equals(plan.getString("configmode"), "A")) {
                    typeStr = ResManager.loadKDString("计划", "InitPlanServiceHelper_5", "hrmp-hric-business");
                } else {
                    typeStr = ResManager.loadKDString("任务", "InitPlanServiceHelper_5", "hrmp-hric-business");
                }
                content = String.format(Locale.ROOT, ResManager.loadKDString("您负责的%1$s已更新为已完成，请前去手动执行[%2$s初始化完成]", "InitPlanServiceHelper_5", "hrmp-hric-business"),
                        plan.getString("name"), typeStr);
            } else {
                // Non-top-level plans get the plain "status updated to finished" text with just
                // the plan name.
                content = String.format(Locale.ROOT, ResManager.loadKDString("您负责的%s状态已更新为已完成", "InitPlanServiceHelper_0", "hrmp-hric-business"),
                        plan.getString("name"));
            }

            InitMessageInfo info = new InitMessageInfoBuilder().buildReceivers(receivers)
                    .buildSenderName(currentUser.getString("name")).buildSenderId(currentUser.getLong("id"))
                    .buildEntityName("hric_initplandetail")
                    .buildEntityId(plan.getLong("id"))
                    .buildContent(content)
                    .buildTitle(ResManager.loadKDString("初始化计划状态更新提醒", "InitPlanServiceHelper_2", "hrmp-hric-business"))
                    .buildTag(ResManager.loadKDString("重要,必读!", "InitPlanServiceHelper_3", "hrmp-hric-business")).build();
            infoList.add(info);
        }
    }

    /**
     * 根据计划集合 获取所有数据并将查询出的计划使用父级ID进行分组
     *
     * @param allPlans 获取的所有计划
     * @return 分组后的计划信息
     */
    private static Map<Long, List<DynamicObject>> getParentSonMap(DynamicObject[] allPlans) {
        Map<Long, List<DynamicObject>> parentMap = new HashMap<>();
        for (DynamicObject dyn : allPlans) {
            // Children are grouped under their parent's id, so a lookup returns the full sibling
            // list that validateSubPlanAllFinished checks.
            long parentId = dyn.getLong("parent.id");
            parentMap.computeIfAbsent(parentId, k -> new ArrayList<>());
            parentMap.get(parentId).add(dyn);
        }
        return parentMap;
    }

    /**
     * 获取上级单据 按结构码倒序排列
     *
     * @param structNumber
     * @return 上级计划集合（含自身）
     */
    public static DynamicObject[] getAllParentPlans(String structNumber) {
        // 预设容量的哈希集合
        Set<String> structNumberSet = Sets.newHashSetWithExpectedSize(16);
        // Collects each prefix that ends just before a '!'. For "001!002!003" that is "001" and
        // "001!002", and the full number is added after the loop. A '!' at position 0 ends the
        // loop because the index must be greater than 0.
        for (int index = structNumber.indexOf('!'); index > 0;
             index = structNumber.indexOf('!', index + 1)) {
            structNumberSet.add(structNumber.substring(0, index));
        }
        structNumberSet.add(structNumber);
        QFilter qFilter = new QFilter("structnumber", "in", structNumberSet);
        // Only status, person, parent and name are selected, and the rows are sorted descending so
        // the caller receives them deepest first.
        return serviceHelper.query("id, planstatus,planperson,parent,name",
                qFilter.toArray(), "structnumber desc");
    }

    /**
     * 批量操作 撤销提交 状态返回修改上级单据状态
     *
     * @param dyns
     */
    public static void batchUpdateParentPlanStatusNegative(DynamicObject[] dyns) {
        DynamicObjectCollection plans = new DynamicObjectCollection();
        // 改变belongplan上级计划的状态
        List<DynamicObject> parentPlans = Arrays.asList(dyns).stream()
                .map(it -> it.getDynamicObject("belongplan"))
                .distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(parentPlans)) {
            return;
        }
        List<InitMessageInfo> infoList = new ArrayList<>();
        DynamicObject[] plansList = InitPlanServiceHelper.getPlansByIdList(parentPlans.stream().map(it -> it.getLong("id"))
                .collect(Collectors.toList()));

        // 获取所有上级计划
        List<DynamicObject> executePlan = Arrays.asList(plansList).stream()
                // 获取状态不是[执行中]的计划
                .filter(it -> !HRStringUtils.equals(it.getString("planstatus"), "B"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(executePlan)) {
            return;
        }
        // 将计划状态设置为执行中
        for (DynamicObject plan : executePlan) {
            // Resetting to B clears actualenddate, and buildInfo, seeing status B, queues an
            // executing message.
            plan.set("planstatus", "B");
            plan.set("actualenddate", null);
            buildInfo(plan, infoList);
        }
        plans.addAll(executePlan);
        // 更新上级上上级的状态
        updateParentStatusNegative(executePlan, plans, infoList);
        serviceHelper.save(plans);
        // 消息生成
        if (!CollectionUtils.isEmpty(infoList)) {
            MessageSendServiceHelper.saveMessage(infoList);
        }
    }

    public static void updateParentStatusNegative(List<DynamicObject> dyn, DynamicObjectCollection plans, List<InitMessageInfo> infoList) {
        // 将上级计划的结构码向上取至以!为分隔符的集合
        List<String> structNumbers = dyn.stream().map(it -> it.getString("structnumber")).collect(Collectors.toList());
        // Only strict ancestors are collected, never the plan's own number. For "001!002!003" this
        // adds "001" and "001!002". Plans that share ancestors add the same prefix more than once,
        // which the in filter accepts.
        List<String> structList = new ArrayList<>(AppConstants.LIST_SIZE);
        // 不断获取!左边的结构码
        structNumbers.forEach(structNumber -> {
            int index = structNumber.indexOf('!');
            while (index > 0) {
                String parentSn = structNumber.substring(0, index);
                structList.add(parentSn);
                index = structNumber.indexOf('!', index + 1);
            }
        });
        // 批量获取上级计划
        DynamicObject[] parePlanList = getPlanByStructNumbers(structList);
        Arrays.asList(parePlanList).forEach(plan -> {
            // Ancestors already executing are skipped, so they are neither saved nor messaged
            // again.
            if (HRStringUtils.equals(plan.getString("planstatus"), "B")) {
                return;
            }
            // 将计划状态设置为执行中
            plan.set("planstatus", "B");
            plan.set("actualenddate", null);
            plans.add(plan);
            buildInfo(plan, infoList);
        });
    }

    /**
     * 判断实施计划下任务是否全部已完成
     *
     * @param parentId 计划ID
     * @return
     */
    private static boolean validateTaskAllFinished(long parentId) {
        // An empty task list counts as finished. Tasks of type "A" are ignored, and every other
        // task must be C or D.
        boolean isAllFinish = true;
        DynamicObject[] initTasks = InitTaskServiceHelper.getInitTaskByPlan(parentId);
        for (DynamicObject initTask : initTasks) {
            if (!HRStringUtils.equals(initTask.getString("tasktype"), "A")
                    && !(HRStringUtils.equals(initTask.getString("taskstatus"), "C")
                    || HRStringUtils.equals(initTask.getString("taskstatus"), "D"))) {
                isAllFinish = false;
            }
        }
        return isAllFinish;
    }

    /**
     * 判断实施计划下计划是否全部已完成
     *
     * @param parentId 当前父级计划ID
     * @param parentMap 查询出的计划状态
     * @return
     */
    private static boolean validateSubPlanAllFinished(long parentId, Map<Long, List<DynamicObject>> parentMap) {
        boolean isAllFinish = true;
        List<DynamicObject> subPlans = parentMap.get(parentId);
        // One child that is not C or D is enough to answer false, so the loop stops there.
        for (DynamicObject subPlanDyn : subPlans) {
            if (!HRStringUtils.equals(subPlanDyn.getString("planstatus"), "C")
                    && !HRStringUtils.equals(subPlanDyn.getString("planstatus"), "D")) {
                isAllFinish = false;
                break;
            }
        }
        return isAllFinish;
    }

    /**
     * @return List<HashMap<String, String>>
     * @description 查询全部计划编号
     */
    public static List<HashMap<String, String>> getAllPlanNumber() {
        // Passes no filter, so every plan is returned whatever its status, with the id turned into
        // a string.
        DynamicObject[] dys = serviceHelper.query("id,number", null);
        if (ObjectUtils.isEmpty(dys)) {
            return new ArrayList<>();
        }
        List<HashMap<String, String>> numberList = new ArrayList<>();
        Arrays.stream(dys).forEach(dyc -> {
            HashMap<String, String> numberMap = new HashMap<>();
            numberMap.put("id", dyc.getLong("id") + "");
            numberMap.put("number", dyc.getString("number"));
            numberList.add(numberMap);
        });
        return numberList;
    }

    /**
     * 根据初始化计划结构码前缀获取实施事项配置
     *
     * @param structNumber
     * @return
     */
    public static DynamicObject[] getImplItemPlanByStructNumber(String structNumber){
        // Returns the subtree's plans in config modes from CONFIG_MODE_LIST with status B or C,
        // together with the implementation item entry rows and their skip flags.
        DynamicObject[] dys = serviceHelper.query("id,bizsubarea,planstatus,itementryentity.implitem,itementryentity.isskip",
                new QFilter[]{new QFilter("structnumber", "like", structNumber + "%")
                        .and(new QFilter("configmode", "in", AppConstants.CONFIG_MODE_LIST))
                        .and(new QFilter("planstatus", "in",  PLANSTATUS_LIST))});
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 全量查询当前初始化计划以下配置的ID
     *
     * @param structNumber
     * @return
     */
    public static DynamicObject[] getAllSonPlans(String structNumber){
        QFilter qFilter = new QFilter("structnumber", "like", structNumber + "%");
        qFilter.and(new QFilter("planstatus", "!=", "E"));
        // Sorted ascending by structnumber, so each parent comes before its descendants.
        return serviceHelper.query("id, name, structnumber", qFilter.toArray(), "structnumber");
    }

    /**
     * 根据结构码获取计划
     *
     * @param structNumber 结构码
     * @return
     */
    public static DynamicObject getMasterPlanByStructNumber(String structNumber){
        // Exact match, so only the plan with this structure number is returned, never its
        // descendants.
        return serviceHelper.loadDynamicObject(new QFilter("structnumber", "=", structNumber));
    }

    /**
     * 根据提醒时机获取即将到期的初始化计划
     *
     * @param nearDay     如果 >0 则为距离当前多少天 如果 <0 则为 当前天超过多少天
     * @param extendedDay
     * @return
     */
    public static DynamicObject[] getRemindPlan(int nearDay, int extendedDay) {
        // Both bounds are offsets from today's midnight: the lower one uses extendedDay and the
        // upper one nearDay. Only plans with status A or B whose enddate falls between them match,
        // so nothing matches when the lower bound is after the upper one.
        QFilter qFilter = new QFilter("enddate", ">=", DateUtils.getBeforeOrAfterDate(DateUtils.getNowDateZero(), extendedDay));
        qFilter.and("enddate", "<=", DateUtils.getBeforeOrAfterDate(DateUtils.getNowDateZero(), nearDay));
        qFilter.and("planstatus", "in", Lists.newArrayList("A", "B"));
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 根据结构码批量获取计划
     *
     * @param structNumbers
     * @return DynamicObject[]
     */
    public static DynamicObject[] getPlanByStructNumbers(List<String> structNumbers) {
        // Exact structnumber match for each entry in the list; updateParentStatusNegative uses it
        // to load ancestors in one query.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("structnumber", "in", structNumbers)});
    }

    /**
     * 根据结构码获取计划
     *
     * @param structNumbers
     * @return DynamicObject
     */
    public static DynamicObject getPlanByStructNumber(String structNumbers) {
        return serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("structnumber", "=", structNumbers)});
    }

    /**
     * 根据结构码获取后代信息
     *
     * @param structNumber
     * @return DynamicObject[]
     */
    public static DynamicObject[] getSonPlans(String structNumber) {
        // Prefix match with no status filter, so the plan itself and deleted ("E") descendants are
        // also returned.
        QFilter qFilter = new QFilter("structnumber", "like", structNumber + "%");
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 批量更新
     *
     * @param dys
     * @return void
     */
    public static void updateDynamicObjects(DynamicObject[] dys) {
        serviceHelper.updateDatas(dys);
    }

    /**
     * 查询我的初始化计划卡片
     *
     * @return
     */
    public static int getMyPlanForCard() {
        // Counts the current user's plans in status A or B; getMyPlanForCardQfilter builds the
        // same filter, and the two must stay in step so the card count matches the list it opens.
        QFilter qFilter = new QFilter("planperson", "=", UserServiceHelper.getCurrentUserId());
        qFilter.and("planstatus", "in", Lists.newArrayList("A", "B"));
        return serviceHelper.count("hric_initplan", qFilter.toArray());
    }

    /**
     * @return QFilter
     * @description 封装查询我的初始化计划卡片qfilter
     */
    public static QFilter getMyPlanForCardQfilter() {
        QFilter qFilter = new QFilter("planperson", "=", UserServiceHelper.getCurrentUserId());
        qFilter.and("planstatus", "in", Lists.newArrayList("A", "B"));
        return qFilter;
    }

    /**
     * 查询多个业务领域下的计划
     * @param areaIds 业务领域Id拼接的sql
     * @return
     */
    public static DynamicObject[] getPlanByBizArea(String areaIds) {
        // Maps each fid row of the range table to a plan id, then loads those plans in full; no
        // rows leads to an empty id list.
        ResultSetHandler<List<Long>> action = rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong("FId"));
            }
            return list;
        };
        // The route comes from the hric_initplan metadata, so the range table is read on the plan
        // entity's database.
        List<Long> list = (List<Long>) DB.query(
                DBRoute.of(EntityMetadataCache.getDataEntityType("hric_initplan").getDBRouteKey()),
                String.format(Locale.ROOT, QUERY_BIZSUBZREA_SQL, areaIds), action);
        return getPlansByIdList(list);
    }

    /**
     * 查询分组范围下的业务范围数量
     * @param planId
     * @return
     */
    public static long getBizAreaCountByPlanId(Long planId) {
        ResultSetHandler<List<Long>> action = rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong("count"));
            }
            return list;
        };
        List<Long> queryList = (List<Long>) DB.query(
                DBRoute.of(EntityMetadataCache.getDataEntityType("hric_initplan").getDBRouteKey()),
                String.format(Locale.ROOT, QUERY_GROUP_SQL, planId), action);
        // The count row is always present, so get(0) holds the number of group range rows for the
        // plan.
        return queryList.get(0);
    }

    /**
     * 查询业务范围下的业务子范围数量
     * @param planId
     * @return
     */
    public static long getBizSubAreaCountByPlanId(Long planId) {
        ResultSetHandler<List<Long>> action = rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong("count"));
            }
            return list;
        };
        List<Long> queryList = (List<Long>) DB.query(
                DBRoute.of(EntityMetadataCache.getDataEntityType("hric_initplan").getDBRouteKey()),
                String.format(Locale.ROOT, QUERY_BIZSUBAREACOUNT_SQL, planId), action);
        // Same single-row count as above, taken from the sub-area range table.
        return queryList.get(0);
    }


    public static boolean isUpdateBaseField(long areaId) {
        // Returns false if any plan using the area is executing (B), or is finished (C) with
        // initfinish not yet "A". A finished plan with initfinish "A" does not block.
        DynamicObject[] plans = getPlanByBizArea(ConvertUtils.toString(Long.valueOf(areaId)));
        return !Arrays.asList(plans).stream().anyMatch(plan ->
                        HRStringUtils.equals(plan.getString("planstatus"), "B") ||
                                (HRStringUtils.equals(plan.getString("planstatus"), "C") &&
                        !HRStringUtils.equals(plan.getString("initfinish"), "A")));
    }

    /**
     * @param queryFields
     * @param qFilterField
     * @return DynamicObject[]
     * @description 根据计划id集合批量获取计划
     */
    public static DynamicObject[] getPlanFields(final String queryFields, final String qFilterField, List<Long> planIds) {
        // qFilterField names the field that is matched against planIds, and queryFields chooses
        // the columns returned.
        DynamicObject[] dys = serviceHelper.query(queryFields, new QFilter(qFilterField, "in", planIds).toArray());
        if (Objects.isNull(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * @param initTaskDycs
     * @return void
     * @description 更新当前任务所属计划已完成状态
     */
    public static void updateCurrTaskBelongPlanFinishStatus(List<DynamicObject> initTaskDycs) {
        List<Long> planIds = new ArrayList<>();
        // 获取当前初始化任务集合所属计划的Id
        List<Long> planIdList = initTaskDycs.stream().map(task -> task.getDynamicObject("belongplan").getLong("id"))
                .collect(Collectors.toList());
        // 根据计划ID 查询 所属计划 为当前计划 集合
        DynamicObject[] taskDycs = InitTaskServiceHelper.getImplExecTaskByPlanIds(planIdList);
        if (ObjectUtils.isEmpty(taskDycs)) {
            // Only logs; processing goes on with the result that was returned.
            LOG.info("[HRIC] method:updateCurrTaskBelongPlanFinishStatus, The ImplItemExecuteTask cannot be queried according to the plan ID");
        }
        // 过滤出当前计划下是否全都是已完成的
        Map<Long, List<DynamicObject>> planTaskMapping = Arrays.stream(taskDycs).collect(
                Collectors.groupingBy(task -> task.getDynamicObject("belongplan").getLong("id")));
        // 对所有任务完成的计划Id和其任务记录存入计划ID集合
        planTaskMapping.entrySet().stream().forEach(entry -> {
            // A plan qualifies only when every one of its execute tasks has initfinish "A".
            if (entry.getValue().stream().allMatch(dyc -> HRStringUtils.equals(dyc.getString("initfinish"), "A"))){
                planIds.add(entry.getKey());
            }
        });
        if (CollectionUtils.isEmpty(planIds)) {
            return;
        }
        // 根据组装的计划id集合查询计划
        DynamicObject[] plans = InitPlanServiceHelper.getPlansByIdList(planIds);
        ArrayList<String> structNumbers = new ArrayList<>();
        Arrays.stream(plans).forEach(plan -> {
            // The qualifying plans are flagged and saved first; their structure numbers then drive
            // the flag up through the ancestors.
            plan.set("initfinish", "A");
            structNumbers.add(plan.getString("structnumber"));
        });
        updateDynamicObjects(plans);
        // 更新上级初始化计划初始化完成状态
        InitPlanServiceHelper.updateParentPlanFinishStatus(structNumbers);
    }

    /**
     * @param structNumbers
     * @return void
     * @description 更新当前计划结构码下的父级计划初始化完成状态
     */
    public static void updateParentPlanFinishStatus(List<String> structNumbers) {
        // The first '!' segment is the top-level number, for example "001" from "001!002!003"; the
        // set keeps each tree only once.
        Splitter splitter = Splitter.on('!').trimResults().omitEmptyStrings();
        Set<String> masterPlanStructNumbers = structNumbers.stream()
                .map(planStructNumber -> splitter.splitToList(planStructNumber).get(0)).collect(Collectors.toSet());
        // 根据父结构码前缀查询下级计划集合
        Map<Long, DynamicObject> planMps = new HashMap<>();
        // putIfAbsent keeps a single instance per id, so every later set call and the final save
        // act on the same objects.
        masterPlanStructNumbers.forEach(masterPlanStructNumber -> Arrays.stream(InitPlanServiceHelper.getSonPlans(masterPlanStructNumber))
                .forEach(plan -> planMps.putIfAbsent(plan.getLong("id"), plan)));
        // The array is taken before the flags change, but it holds the same references, so the
        // changes reach the save at the end.
        DynamicObject[] plans = planMps.values().toArray(new DynamicObject[0]);
        List<Long> parentIds = new ArrayList<>();
        // 当前计划集合中parent结构码在structNumbers中命中， 即为当前计划结构码
        structNumbers.forEach(structNumber -> planMps.values().forEach(plan -> {
            if (plan.getString("structnumber").contains(structNumber)) {
                plan.set("initfinish", "A");
            }
            if (plan.getDynamicObject("parent") != null && HRStringUtils.equals(structNumber, plan.getString("structnumber"))) {
                parentIds.add(plan.getDynamicObject("parent").getLong("id"));
            }
        }));
        // 向上寻找父级，如果父级的所有子级初始化都是完成，则其初始化完成状态更新为A
        findParent(planMps, parentIds);
        updateDynamicObjects(plans);
    }

    /**
     * @param planMps
     * @param parentIds
     * @return void
     * @description 向上寻找父级
     */
    private static void findParent(Map<Long, DynamicObject> planMps, List<Long> parentIds) {
        // The recursion ends when the level below found no parent to raise; its depth is bounded
        // by the tree depth.
        if (CollectionUtils.isEmpty(parentIds)) {
            return;
        }
        // 更新父级初始化状态为完成后，将父级的父级Id放到此list中，准备递归向上处理父级计划
        List<Long> ids = new ArrayList<>();
        List<DynamicObject> planList = planMps.values().stream().collect(Collectors.toList());
        parentIds.forEach(id ->{
            // 如果当前父级下挂的所有子级的初始化状态都为完成，则修改父级计划的初始化状态
            if (planList.stream().allMatch(plan -> {
                DynamicObject dyc = plan.getDynamicObject("parent");
                if (dyc != null && id.equals(dyc.getLong("id")) && !HRStringUtils.equals(plan.getString("initfinish"), "A")){
                    return false;
                }
                return true;
            })) {
                // 根据父级Id从map中取出父级初始计划对象，并将其初始化状态更新为完成
                planMps.get(id ).set("initfinish", "A");
                // 保存所有满足条件的父级计划Id，准备向上递归处理父级计划
                DynamicObject parentDyc = planMps.get(id).getDynamicObject("parent");
                // Top-level plans have no parent reference or a zero id, which stops the climb.
                if (parentDyc != null && parentDyc.getLong("id") != 0L) {
                    ids.add(parentDyc.getLong("id"));
                }
            }
        });
        // 递归处理
        findParent(planMps, ids);
    }

    /**
     * 获取全部初始化计划
     *
     * @return
     */
    public static DynamicObject[] getAllPlans() {
        QFilter qFilter = new QFilter("planstatus", "!=", "E");
        // Selects id, structnumber, parent and createtime, leaving out status "E".
        DynamicObject[] dys = serviceHelper.query("id,structnumber,parent,createtime", new QFilter[]{qFilter});
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 将单据列表的过滤条件带入到计划过滤中
     * @param listQFilter
     * @return DynamicObject[]
     */
    public static DynamicObject[] getPlanByListQFilter(QFilter listQFilter) {
        QFilter qFilter = new QFilter("planstatus", "!=", "E");
        // The list view's filter is ANDed with the status condition, so deleted ("E") plans never
        // show up.
        DynamicObject[] dys = serviceHelper.query("id,structnumber,parent,createtime", new QFilter[]{qFilter.and(listQFilter)});
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }

    /**
     * 获取全部初始化计划且按计划结构编号筛选
     *
     * @param dataRuleFilter 数据范围
     * @return
     */
    public static List<DynamicObject> getAllPlansWithDataRule(QFilter dataRuleFilter) {
        // After the data-rule filter, the result is cut down to the topmost plans by
        // getFirstPlans.
        DynamicObject[] docs = serviceHelper.query("id,structnumber,parent,createtime",
                new QFilter[]{new QFilter("planstatus", "!=", "E").and(dataRuleFilter)});
        if (ObjectUtils.isEmpty(docs)) {
            return new ArrayList<>();
        }
        return getFirstPlans(docs);
    }


    /**
     * 获取规则下的第一级实施计划
     *
     * @param docs 原始实施计划集合
     * @return 按结构码正序排列后的第一级实施计划集合
     */
    public static List<DynamicObject> getFirstPlans(

            DynamicObject[] docs) {
        // key :structnumber
        Map<String, DynamicObject> docMap = Arrays.stream(docs)
                .collect(Collectors.toMap(
                        doc -> doc.getString("structnumber"),
                        doc -> doc,
                        (k1, k2) -> k1));
        // Lexicographic order puts each ancestor directly before its descendants, since '!' sorts
        // before digits. On duplicate structnumbers the first document is kept.
        List<String> structNumbers = docMap.keySet().stream().sorted().collect(Collectors.toList());
        LinkedList<DynamicObject> queue = new LinkedList<>();
        for (String struct : structNumbers) {
            // 如果struct属于queue的最后一个元素的下级节点，直接排除掉
            if (!queue.isEmpty() && struct.startsWith(queue.getLast().getString("structnumber"))) {
                continue;
            }
            queue.offer(docMap.get(struct));
        }
        // The LinkedList is returned directly as the List, in ascending structnumber order.
        return queue;
    }


}
