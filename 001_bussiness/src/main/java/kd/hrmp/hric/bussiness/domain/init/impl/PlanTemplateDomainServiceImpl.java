/*
 * Builds and maintains plan templates: tree-shaped lists of template plan rows that hang under a
 * template base record. getBizAreaAndSubBizArea widens a chosen set of business areas and
 * sub-areas with those of every front implementation item the chosen items depend on, recursively.
 * The tree methods turn a flat row list into TreeView nodes level by level from the row whose
 * parent id is 0, and the name filter reduces such a list to the matching rows and their
 * ancestors. planTransToTemplate and savePTplByBaseId create template rows through
 * IPTplPlanDomainService and store them with savePlanTemp. savePlanTemp reconciles the page rows
 * with the rows stored under the same root.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPTplPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPlanTempBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPlanTemplateEntityService;
import kd.hrmp.hric.bussiness.domain.init.IPTplPlanDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPlanTemplateDomainService;
import kd.hrmp.hric.common.constants.PlanTemplateConstants;

/**
 * 迁移方案模板选择范围业务领域实现类
 */
public class PlanTemplateDomainServiceImpl implements IPlanTemplateDomainService , PlanTemplateConstants {
    private IImplItemEntityService implService = ServiceFactory.getService(IImplItemEntityService.class);
    private final IPlanTemplateEntityService planTemplateEntity = ServiceFactory.getService(IPlanTemplateEntityService.class);
    private final IPTplPlanEntityService pTplPlanEntityService = ServiceFactory.getService(IPTplPlanEntityService.class);
    private final IPlanTempBaseEntityService planTempBaseEntityService = ServiceFactory.getService(IPlanTempBaseEntityService.class);
    private final IInitPlanEntityService initPlanEntityService = ServiceFactory.getService(IInitPlanEntityService.class);
    IPTplPlanDomainService pTplPlanDomainService = ServiceFactory.getService(IPTplPlanDomainService.class);

    /**
     * 根据是否为前置方案 获取业务范围以及业务子范围
     *
     * @param bizArea    业务范围id集合
     * @param bizSubArea 业务子范围id集合
     * @return 处理后的范围
     */
    @Override
    public Map<String, Object> getBizAreaAndSubBizArea(List<Long> bizArea, List<Long> bizSubArea) {
        // Reads every enabled implementation item once; buildResultArea uses this full list to
        // resolve front-item references into records that carry group and bizsubarea.
        DynamicObject[] implItems = implService.queryAllEnableImplItem("group.id,bizsubarea.id,mulfrontimpl.id");
        // The map works as an id set; bizSubArea must hold distinct ids, because toMap throws
        // IllegalStateException on a repeated key.
        Map<Long, Long> bizSubAreaMap = bizSubArea.stream().collect(Collectors.toMap(it -> it, it -> it));
        List<DynamicObject> implItemList = Arrays.stream(implItems).filter(it -> it.getDynamicObject("bizsubarea") != null)
                .filter(it -> bizSubAreaMap.containsKey(it.getDynamicObject("bizsubarea").getLong("id"))).collect(Collectors.toList());
        // buildResultArea appends to bizArea and bizSubArea in place, so callers must pass
        // modifiable lists.
        buildResultArea(bizArea, bizSubArea, Arrays.asList(implItems), implItemList);
        Map<String, Object> result = Maps.newHashMap();
        // Duplicates from the recursion are dropped and ids sorted; e.g. areas [3, 1] with a front
        // item in area 2 yield [1, 2, 3].
        result.put("ptplbizarea", bizArea.stream().collect(Collectors.toSet()).stream().sorted().toArray());
        result.put("ptplbizsubarea", bizSubArea.stream().collect(Collectors.toSet()).stream().sorted().toArray());
        return result;
    }

    /**
     * 设置树
     *
     * @param treeView    树类
     * @param pTplPlanList 迁移方案集合
     */
    @Override
    public void setTreeForPlanTemplate(TreeView treeView, List<DynamicObject> pTplPlanList) {
        // 设置树的配置
        setTreeConfig(treeView);
        if (null != pTplPlanList) {
            // setTreeNode returns null for an empty list, so only a non-empty list produces a real
            // root node.
            TreeNode rootNode = this.setTreeNode(pTplPlanList);
            treeView.addNode(rootNode);
        }
    }

    private TreeNode setTreeNode(List<DynamicObject> pTplPlanList) {
        if (CollectionUtils.isEmpty(pTplPlanList)) {
            return null;
        }
        // The master plan is the row with parent id 0; get() throws NoSuchElementException if the
        // list has no such row.
        DynamicObject masterPlan = pTplPlanList.stream().filter(it -> it.getLong("parent.id") == 0).findFirst().get();
        TreeNode root = new TreeNode("", String.valueOf(masterPlan.getLong("id")),masterPlan.getString("planname"));
        root.setIsOpened(true);
        Map<String, TreeNode> nodeMap = Maps.newHashMap();
        nodeMap.put(root.getId(), root);
        Map<Long, Long> parentMap = Maps.newHashMap();
        // parentMap holds the ids of the tree level whose children come next; it starts with just
        // the master plan.
        parentMap.put(masterPlan.getLong("id"), masterPlan.getLong("id"));
        this.loadChildNode(nodeMap, parentMap, pTplPlanList);
        return root;
    }

    /**
     * 根据父节点id，查询出子节点
     *
     * @param nodeMap  节点Map
     * @param parentMap 父节点Map
     */
    private void loadChildNode(Map<String, TreeNode> nodeMap, Map<Long, Long> parentMap, List<DynamicObject> pTplPlanList) {
        // Each call handles one level: it takes the rows whose parent is in the current level,
        // attaches their nodes, then recurses with their ids. E.g. root 1 with rows 2 and 3 under
        // it and 4 under 2 gives levels {1}, {2, 3} and {4}, and the call for {4} finds no rows
        // and returns.
        List<DynamicObject> pTplList = pTplPlanList.stream()
                .filter(it -> parentMap.containsKey(it.getLong("parent.id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pTplList)) {
            return;
        }
        Map<Long, Long> pTplParentMap = pTplList.stream().collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getLong("id")));
        pTplList.forEach(it -> {
            TreeNode treeNode = new TreeNode(String.valueOf(it.getLong("parent.id")), String.valueOf(it.getLong("id")), it.getString("planname"));
            nodeMap.put(treeNode.getId(), treeNode);
            String parentId = String.valueOf(it.getLong("parent.id"));
            // Parents are nodes built on an earlier level, so a row whose parent id never became a
            // node is still added to nodeMap but hangs nowhere.
            if (nodeMap.get(parentId) != null) {
                nodeMap.get(parentId).addChild(treeNode);
            }
            treeNode.setIsOpened(true);
        });
        this.loadChildNode(nodeMap, pTplParentMap, pTplPlanList);
    }

    /**
     * 设置树的配置
     *
     * @param treeView 树类
     */
    private void setTreeConfig(TreeView treeView) {
        // 清空树
        treeView.deleteAllNodes();
        // 设置单选
        treeView.setMulti(false);
        treeView.setRootVisible(true);
        // 设置不可拖拽
        treeView.setDraggable(false);
        // 设置不可放置
        treeView.setDroppable(false);
    }

    /**
     * 递归收集前置实施项的业务范围与业务子范围
     * @param bizArea 获得的业务范围
     * @param bizSubArea 获得的业务子范围
     * @param allImplItemList 所有的实施项
     * @param implItemList 获得的实施项
     */
    private void buildResultArea(List<Long> bizArea, List<Long> bizSubArea,
                                 List<DynamicObject> allImplItemList, List<DynamicObject> implItemList){
        Map<Long, Long> implMap = Maps.newHashMap();
        List<DynamicObjectCollection> preList = implItemList.stream()
                .filter(it -> !CollectionUtils.isEmpty(it.getDynamicObjectCollection("mulfrontimpl")))
                .map(it -> it.getDynamicObjectCollection("mulfrontimpl")).collect(Collectors.toList());
        preList.forEach(it -> it.forEach(dyn -> {
            // The entry's property at index 1 is cast to the referenced front implementation item,
            // and only its id is used.
            DynamicObject preImpl = (DynamicObject) dyn.get(1);
            if (!implMap.containsKey(preImpl.getLong("id"))){
                implMap.put(preImpl.getLong("id"), preImpl.getLong("id"));
            }
        }));
        // Front references are resolved against the full enabled-item list, so front items that
        // are not enabled contribute nothing.
        List<DynamicObject> preImplItemList = allImplItemList.stream().filter(it -> implMap.containsKey(it.getLong("id"))).collect(Collectors.toList());
        // Every front item must have a group, since its id is read without a null check; sub-areas
        // are added only when present.
        bizArea.addAll(preImplItemList.stream().map(it -> it.getDynamicObject("group").getLong("id")).collect(Collectors.toList()));
        bizSubArea.addAll(preImplItemList.stream().filter(it -> it.getDynamicObject("bizsubarea") != null).map(it -> it.getDynamicObject("bizsubarea").getLong("id")).collect(Collectors.toList()));
        // Recursion follows the chain one step per call; e.g. for A needing B and B needing C, the
        // first call adds B's areas, the second adds C's, and the call stops because C has no
        // front items.
        if (preImplItemList.stream().anyMatch(it -> !CollectionUtils.isEmpty(it.getDynamicObjectCollection("mulfrontimpl")))){
            buildResultArea(bizArea, bizSubArea, allImplItemList, preImplItemList);
        }
    }

    /**
     * 迁移到迁移模板
     * @param toTemplateDyn 要迁移模板的方案
     */
    @Override
    public void planTransToTemplate(DynamicObject toTemplateDyn) {
        String structNumber = toTemplateDyn.getString("structnumber");
        // 复制方案数据到迁移模板中
        List<DynamicObject> pTplPlanList = pTplPlanDomainService.planTransToTemplate(structNumber);
        // 获得原方案的业务范围与业务子范围
        QFilter qFilter = new QFilter("structnumber", "=", structNumber);
        // The original plan is looked up by structnumber to copy its area and sub-area values onto
        // the new template base.
        DynamicObject masterPlanDyn = initPlanEntityService.queryOne("group, bizsubarea", new QFilter[]{qFilter});
        // 设置迁移方案模板
        DynamicObject planBaseDyn = planTempBaseEntityService.generateEmptyDynamicObject();
        pTplPlanList.forEach(pTplPlan -> {
            // The base record takes the id of the root template row, so base and template root
            // share one id, which savePTplByBaseId relies on when it checks for existing rows.
            if (pTplPlan.getLong("parent.id") == 0L) {
                planBaseDyn.set("id", pTplPlan.getLong("id"));
            }
        });
        planBaseDyn.set("name", toTemplateDyn.getLocaleString("name"));
        planBaseDyn.set("enable", "1");
        // With audit enabled for hric_ptplbase, the new base starts in status A; without it, it
        // starts in status C.
        if (HRBaseDataConfigUtil.getAudit("hric_ptplbase")){
            planBaseDyn.set("status", "A");
        } else {
            planBaseDyn.set("status", "C");
        }
        planBaseDyn.set("number", toTemplateDyn.getString("number"));
        planBaseDyn.set("description", toTemplateDyn.getLocaleString("description"));
        // handleMulBaseData copies the plan's values into a new collection of the template's
        // element type, since the template fields have their own element types.
        planBaseDyn.set("ptplebizarea", handleMulBaseData(masterPlanDyn.getDynamicObjectCollection("group"), "ptplebizarea"));
        planBaseDyn.set("ptplebizsubarea", handleMulBaseData(masterPlanDyn.getDynamicObjectCollection("bizsubarea"), "ptplebizsubarea"));
        // 保存 迁移方案模板
        planTempBaseEntityService.save(planBaseDyn);
        // 保存迁移模板
        savePlanTemp(pTplPlanList);
    }

    /**
     * 根据ID保存迁移模板
     * 仅查询保存 预置类的模板
     * 如果不为预置类，直接返回
     * @param planTemplateId 方案基础表id
     * @return 处理结果
     */
    @Override
    public boolean savePTplByBaseId(Long planTemplateId) {
        // 通过 planTemplateId 看是否是预置类
        DynamicObject planDyn = planTempBaseEntityService.queryOne("issyspreset", planTemplateId);
        // A base that is not system preset returns at once; a missing base record (null) still
        // goes on to the steps below.
        if (planDyn != null && !planDyn.getBoolean("issyspreset")){
            return true;
        }

        // 查询迁移模板中是否还有数据
        boolean pTplPlanExists = pTplPlanEntityService.isExists(new QFilter("id", "=", planTemplateId));
        // Rows already stored under this id mean the template was built before, so nothing is
        // regenerated; the method returns true on every path.
        if (pTplPlanExists){
            return true;
        }
        // 根据PlanTemplateId 获得多个 业务范围 , 业务子范围, 用工关系
        DynamicObject planTemplateDyn = planTempBaseEntityService
                .query("ptplbizarea, ptplbizsubarea, ptplebizsubarea", planTemplateId);
        DynamicObjectCollection bizAreaList = planTemplateDyn.getDynamicObjectCollection("ptplbizarea");
        DynamicObjectCollection bizSubAreaList = planTemplateDyn.getDynamicObjectCollection("ptplbizsubarea");
        DynamicObjectCollection eBizSubArea = planTemplateDyn.getDynamicObjectCollection("ptplebizsubarea");
        // 获得方案模板列表
        List<DynamicObject> pTplPlanList = pTplPlanDomainService.createPlanInfo(planTemplateId,
                bizAreaList, bizSubAreaList, eBizSubArea);
        // 保存方案模板
        savePlanTemp(pTplPlanList);
        return true;
    }

    /**
     * 创建多值基础数据类型的值
     * @param mulBaseData 要处理的值集合
     * @param field 属性
     * @return  处理后的值集合
     */
    private DynamicObjectCollection handleMulBaseData(DynamicObjectCollection mulBaseData, String field){
        // The element type is taken from a freshly built empty base object, so each copied entry
        // matches the target field's collection type.
        DynamicObjectType type = planTempBaseEntityService.generateEmptyDynamicObject()
                .getDynamicObjectCollection(field).getDynamicObjectType();
        MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
        mulBaseData.forEach(bizArea -> {
            DynamicObject dynamicObject = new DynamicObject(type);
            // Only the referenced id and the referenced object are copied into each new entry.
            dynamicObject.set("fbasedataid_id", bizArea.getLong("fbasedataid_id"));
            dynamicObject.set("fbasedataid", bizArea.getDynamicObject("fbasedataid"));
            dys.add(dynamicObject);
        });
        return dys;
    }

    /**
     * 保存前端页面数据
     * @param planTempList 前端页面树上的数据
     */
    @Override
    public void savePlanTemp(List<DynamicObject> planTempList) {

        // With no row of parent id 0 the root id falls back to 0.
        Long rootId = planTempList.stream().filter(s -> s.getLong("parent.id") == 0).map(m -> m.getLong("id")).findFirst().orElse(0L);
        Set<Long> pageIdSet = planTempList.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        List<Long> planDBIds = pTplPlanEntityService.queryPlanTempIdByRootId(Sets.newHashSet(rootId));
        List<Long> fromDatabaseList = planTempList.stream().filter(s -> s.getDataEntityState().getFromDatabase()).map(s -> s.getLong("id")).collect(Collectors.toList());
        boolean exists = pTplPlanEntityService.isExists(new QFilter("id", "=", rootId));
        // Two-way containsAll compares the page ids and the stored ids as sets, ignoring order and
        // repeats.
        boolean idNoChange = planDBIds.containsAll(pageIdSet) && pageIdSet.containsAll(planDBIds);

        try {
            // For a stored root whose ids changed, stored ids not among the page's loaded rows are
            // deleted, then loaded rows are saved, then new rows. E.g. stored {1, 2, 3} and a page
            // with loaded 1, 2 and new 5 deletes 3, saves 1 and 2, then saves 5. In all other
            // cases the whole list is saved in one call.
            if (exists && !idNoChange) {
                // 删除那些已经删除的迁移方案模板
                Long[] removeIdArray = planDBIds.stream().filter(s -> !fromDatabaseList.contains(s)).toArray(Long[]::new);
                planTemplateEntity.delete(removeIdArray);
                DynamicObject[] planTempDBArray = planTempList.stream().filter(s -> s.getDataEntityState().getFromDatabase()).toArray(DynamicObject[]::new);
                planTemplateEntity.save(planTempDBArray);
                DynamicObject[] planTempPageArray = planTempList.stream().filter(s -> !s.getDataEntityState().getFromDatabase()).toArray(DynamicObject[]::new);
                planTemplateEntity.save(planTempPageArray);
            } else {
                planTemplateEntity.save(planTempList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // Any failure in the delete or save steps is replaced by a KDBizException with a
            // localized save-error message.
            throw new KDBizException(ResManager.loadKDString("保存异常", "PlanTemplateDomainServiceImpl_0", "hrmp-hric-opplugin", new Object[0]));
        }
    }

    /**
     * 根据模板名模糊查询
     * @param pTplPlanList 要筛选的模板菜单
     * @param name 查询的名字
     */
    @Override
    public void filterPTplPlanList(List<DynamicObject> pTplPlanList, String name) {
        // Matching is a case-sensitive substring test on planname.
        List<DynamicObject> filterList = pTplPlanList.stream().filter(it -> it.getString("planname").contains(name)).collect(Collectors.toList());
        Map<Long, Long> idMap = Maps.newHashMap();
        List<DynamicObject> result = Lists.newArrayList();
        // The root row is always kept and placed first, even when nothing matches.
        result.add(pTplPlanList.stream().filter(it -> it.getLong("parent.id") == 0).findFirst().get());
        Map<Long, DynamicObject> allTplMap = pTplPlanList.stream()
                .collect(Collectors.toMap(it -> it.getLong("id"), Function.identity()));
        filterList.forEach(it -> buildResultTplList(it, idMap, result, allTplMap));
        // The caller's list is replaced in place, so the result is seen through the list that was
        // passed in.
        pTplPlanList.clear();
        pTplPlanList.addAll(result);
    }

    private void buildResultTplList(DynamicObject tpl, Map<Long, Long> idMap, List<DynamicObject> result,
                                    Map<Long, DynamicObject> allTplMap){
        // Each match is added, then its parent, up to but not including the root; idMap stops
        // repeats when two matches share ancestors. E.g. root 1, row 2 under 1 and row 3 under 2,
        // with only 3 matching, gives [1, 3, 2].
        if (!idMap.containsKey(tpl.getLong("id")) && tpl.getLong("parent.id") != 0){
            result.add(tpl);
            idMap.put(tpl.getLong("id"), tpl.getLong("id"));
            buildResultTplList(allTplMap.get(tpl.getLong("parent.id")), idMap, result, allTplMap);
        }
    }
}
