/*
 * Shows initialization plans in a paged tree grid where each page holds a slice of first-level
 * plans plus all of their descendant plans. Binding first counts rows through getRowCount, which
 * reloads every plan, applies the user's data rule or the list filter, and caches the pages in
 * qualifiedData. getEntryDataEntities and queryTreeNodeChildren then read the current page from
 * that cache, build tree rows into planAndSonPlanCol, and copy them into the model's entry. The
 * rows are then pushed to the client. The row count must be computed before the page entities are
 * read, since the cache is rebuilt only there.
 */
package kd.hrmp.hric.formplugin.web.plantree;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.RPCServiceHelper;
import kd.hrmp.hric.common.util.ConvertUtils;

public class HricCustomTreeEntryGrid extends TreeEntryGrid {

    /**
     * Shared logger, used only to record a failed data-rule lookup.
     */
    private static Log LOG = LogFactory.getLog(HricCustomTreeEntryGrid.class);
    private static final  String FIRST_PLANS = "firstPlans";
    private static final  String SON_PLANS = "sonPlans";
    public static String KEY_LIST_ENTRYENTITY = "treeentryentity";
    /**
     * Tree rows built for the current page: first-level plans followed by their descendants;
     * cleared on every recount and copied into the model entry.
     */
    private DynamicObjectCollection planAndSonPlanCol = new DynamicObjectCollection();
    /**
     * One map per page, keyed by FIRST_PLANS and SON_PLANS; list position is the page index minus
     * one.
     */
    private List<Map<String, List<DynamicObject>>> qualifiedData = new ArrayList<>();
    /**
     * Every plan, loaded on each recount; descendant lookups always search this full array, not
     * the filtered one.
     */
    private DynamicObject[] allPlan;
    /**
     * Optional list filter set by the caller before binding; null means no extra filtering.
     */
    private QFilter listQFilters;

    public void setListQFilters(QFilter listQFilters) {
        this.listQFilters = listQFilters;
    }

    @Override
    public boolean isNeedPaged() {
        return true;
    }

    @Override
    public void bindData(BindingContext bctx) {
        // Grid configuration is rendered before the data is bound.
        GridConfigRenderUtils.renderGridConfig(this.getView(), this.getEntryKey());
        try(TraceSpan span = Tracer.create("CustomTreeEntryGrid","bindData")){
            treeEntryGridBindPageData();
        }
    }

    /**
     * 使得树形表格支持分页
     */
    public void treeEntryGridBindPageData() {
        // Page counts are based on first-level plans only, so a page can show more rows than the
        // page size once descendants are added.
        AbstractGrid.GridState entryState = this.getEntryState();
        int startIndex = 0;
        int endIndex = 0;
        // This call also rebuilds qualifiedData and planAndSonPlanCol, so it must run before
        // getEntryDataEntities.
        int rowCount = getRowCount();
        int pageCount = 0;
        if (this.isNeedPaged()) {
            int pageShowRows = entryState.getPageRows();
            int currPageIndex = entryState.getCurrentPageIndex();
            // Rounds up, for example 23 first-level plans with 10 rows per page gives 2 + 1 = 3
            // pages.
            pageCount = rowCount / pageShowRows + (rowCount % pageShowRows > 0 ? 1 : 0);
            // With no rows the grid still reports one page, so the client has a valid page to
            // show.
            if (pageCount == 0) {
                pageCount = 1;
            }
            // Out-of-range page indexes are clamped in the grid state, which queryTreeNodeChildren
            // and getEntryDataEntities later read to pick the cached page.
            if (currPageIndex < 1) {
                entryState.setCurrentPageIndex(1);
            } else if (currPageIndex > pageCount) {
                entryState.setCurrentPageIndex(pageCount);
            }
            startIndex = (currPageIndex - 1) * pageShowRows;
            endIndex = Math.min(startIndex + this.getPageRow(), rowCount);
        } else {
            endIndex = rowCount;
        }

        // rows holds the client bind values and objs the matching row entities; handleEntryData
        // fills both together.
        List<Object> rows = new ArrayList<>();
        List<RowDataEntity> objs = new ArrayList<>();
        DynamicObject[] dataEntitys = getEntryDataEntities(startIndex, endIndex);
        if (!ObjectUtils.isEmpty(dataEntitys)) {
            handleEntryData(objs, rows, dataEntitys);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rowcount", rowCount);
        data.put("rows", rows);
        data.put("pagerows", entryState.getPageRows());
        data.put("pageindex", entryState.getCurrentPageIndex());
        data.put("isSplitPage", true);
        data.put("phide", !isNeedPaged());
        data.put("pagecount", pageCount);
        data.put("datacount", rowCount);
        data.put("dataindex", getDataIndex());
        // Lets listeners adjust the rows and data map before they are sent.
        this.fireBindEntryGridDataEvent(objs, data, startIndex);

        IDataEntityProperty property = this.getModel().getProperty(this.getEntryKey());
        if (property instanceof SubEntryProp) {
            // For a sub-entry, the parent entry's current row is sent under "pr".
            data.put("pr", this.getModel().getEntryCurrentRowIndex(property.getParent().getName()));
        }
        IClientViewProxy proxy = (IClientViewProxy) this.view.getService(IClientViewProxy.class);           proxy.setEntryProperty(this.getKey(),"data",data);
        // Passing -1 selects no row after each rebind.
        this.selectRows(-1);
    }

    private void handleEntryData(List<RowDataEntity> objs, List<Object> rows, DynamicObject[] dataEntitys) {
        // Row entity type is looked up by KEY_LIST_ENTRYENTITY, the same key used for the model
        // collection below.
        EntityType entityType = (EntityType) this.getModel().getDataEntityType().getAllEntities().get(KEY_LIST_ENTRYENTITY);
        int totalTasksCnt = queryTreeNodeChildren(dataEntitys);
        getModel().getDataEntity(true);
        // The model entry is replaced, not appended to, so it holds only the current page's tree
        // rows, indexed from zero.
        getModel().getDataEntity().getDynamicObjectCollection(KEY_LIST_ENTRYENTITY).clear();
        getModel().getDataEntity().getDynamicObjectCollection(KEY_LIST_ENTRYENTITY).addAll(planAndSonPlanCol);
        getModel().getDataEntity().getDynamicObjectCollection(KEY_LIST_ENTRYENTITY).setStartRowIndex(0);
        // totalTasksCnt equals the size of planAndSonPlanCol, so each row entity gets its index in
        // that collection.
        for (int i = 0; i < totalTasksCnt; ++i) {
            objs.add(new RowDataEntity(i, planAndSonPlanCol.get(i)));
        }
        // Form rules for the Initialized event run only when the grid has rules, before bind
        // values are computed, so they can change the row data first.
        if (this.getRuleCount() > 0) {
            RuleContainer<FormRuleExecuteContext> ruleContainer = getView().getService(RuleContainer.class);
            ruleContainer.raise(new RaiseEventSource(RaiseEventType.Initialized, objs, entityType), new FormRuleExecuteContext(getView()));
        }
        objs.forEach((rowDataEntity) -> {
            BindingContext bindCtx = new BindingContext(entityType, rowDataEntity.getDataEntity(), rowDataEntity.getRowIndex());
            rows.add(this.getRowBindValue(bindCtx));
        });
    }

    /**
     * Returns the number of first-level plans that pass the filters, which the grid uses as its
     * row count; any early return leaves the cache empty and the count at 0.
     */
    public int getQualifiedData(AbstractGrid.GridState entryState) {
        int pageShowRows = entryState.getPageRows();
        this.qualifiedData.clear();
        this.planAndSonPlanCol.clear();
        allPlan = InitPlanServiceHelper.getAllPlans();
        if(ObjectUtils.isEmpty(allPlan)){
            return 0;
        }

        // 获取计划对操作用户的数据规则
        QFilter dataRuleFilter = null;
        try {
            // A failed RPC is logged and reported to the user, and the grid shows no rows.
            dataRuleFilter = RPCServiceHelper.getInitPlanDataRuleQFilter();
        } catch (Exception e) {
            LOG.error("[HRIC] Call RPC IHRCSDataPermissionService-getDataRule", e);
            this.getView().showErrorNotification(ResManager.loadKDString("获取数据规则出错，请稍后再试或联系管理员。", "HricCustomTreeEntryGrid_0",
                                                                         "hrmp-hric-formplugin", new Object[0]));
            return 0;
        }
        // When a data rule exists, it is combined with the list filter and its matching plans are
        // paged as is, without getFirstPlans.
        if (dataRuleFilter != null) {
            List<DynamicObject> dataRuleMatchingDataList = InitPlanServiceHelper.getAllPlansWithDataRule(
                    listQFilters == null ? dataRuleFilter : dataRuleFilter.and(listQFilters));
            if (CollectionUtils.isEmpty(dataRuleMatchingDataList)) {
                return 0;
            }
            return structQualifiedData(pageShowRows, dataRuleMatchingDataList);
        }
        // Without a data rule, first-level plans come from all plans or from those matching the
        // list filter.
        if (listQFilters == null) {
            return structQualifiedData(pageShowRows, InitPlanServiceHelper.getFirstPlans(allPlan));
        }
        DynamicObject[] plans = InitPlanServiceHelper.getPlanByListQFilter(listQFilters);
        return structQualifiedData(pageShowRows, InitPlanServiceHelper.getFirstPlans(plans));
    }

    /**
     * 按分页组装一级计划及其下级计划
     * @param pageShowRows  分页大小
     * @param firstPlans 一级计划
     * @return 一级计划数量
     */
    private int structQualifiedData(int pageShowRows, List<DynamicObject> firstPlans) {
        if( CollectionUtils.isEmpty(firstPlans)){
            return 0;
        }
        // Newest plans first by createtime; this order fixes which plans land on which page.
        Collections.sort(firstPlans, (o1, o2) -> o2.getDate("createtime").compareTo(o1.getDate("createtime")));
        // For example 23 plans with 10 rows per page give partitions of 10, 10 and 3.
        List<List<DynamicObject>> firstPlanPartition = Lists.partition(firstPlans, pageShowRows);
        firstPlanPartition.forEach(partitionPlans -> {
            Map<String, List<DynamicObject>> pageDataMap = new HashMap<>();
            pageDataMap.put(FIRST_PLANS, partitionPlans);
            List<DynamicObject> sonPlans = new ArrayList<>();
            // Each page collects the descendants of its own first-level plans only.
            partitionPlans.forEach(data -> getSonPlan(data, sonPlans));
            pageDataMap.put(SON_PLANS, sonPlans);
            this.qualifiedData.add(pageDataMap);
        });
        return firstPlans.size();
    }

    private int queryTreeNodeChildren(DynamicObject[] dys) {
        List<DynamicObject> plans  = ConvertUtils.transferArrayToList(dys);
        int currentPageIndex = getEntryState().getCurrentPageIndex();

        // Assumes the current page index has been clamped to an existing partition.
        DynamicObject[] sonPlans = qualifiedData.get(currentPageIndex - 1).get(SON_PLANS).toArray(new DynamicObject[0]);
        if (!ObjectUtils.isEmpty(sonPlans)) {
            List<Long> sonPlanIds = Arrays.stream(sonPlans).map(plan -> plan.getLong("id")).collect(Collectors.toList());
            // Descendants are reloaded by id so the rows carry full plan fields.
            DynamicObject[] sonPlanDys = InitPlanServiceHelper.getPlansByIdList(sonPlanIds);
            plans.addAll(ConvertUtils.transferArrayToList(sonPlanDys));
        }
        DynamicObjectCollection treeEntity = getModel().getEntryEntity(KEY_LIST_ENTRYENTITY);

        // First-level plans come before descendants in the built rows; "pid" is 0 for a plan with
        // no parent, which marks a tree root.
        plans.forEach(plan -> {
            DynamicObject dyc = new DynamicObject(treeEntity.getDynamicObjectType());
            dyc.set("id",plan.getLong("id"));
            DynamicObject parentdyc =  plan.getDynamicObject("parent");
            dyc.set("pid", parentdyc == null ? 0L : parentdyc.getLong("id"));
            dyc.set("name", plan.getString("name"));
            dyc.set("number", plan.getString("number"));
            dyc.set("parent", parentdyc);
            dyc.set("group", plan.getDynamicObjectCollection("group"));
            dyc.set("bizsubarea", plan.getDynamicObjectCollection("bizsubarea"));
            dyc.set("startdate", plan.getDate("startdate"));
            dyc.set("enddate", plan.getDate("enddate"));
            dyc.set("actualenddate", plan.getDate("actualenddate"));
            dyc.set("planperson", plan.getDynamicObject("planperson"));
            dyc.set("planstatus", plan.getString("planstatus"));
            // The localized data range is stored as a plain string in the current locale.
            dyc.set("datarange", plan.getLocaleString("datarange").getLocaleValue());
            dyc.set("creator", plan.getDynamicObject("creator"));
            dyc.set("createtime", plan.getDate("createtime"));
            dyc.set("sourcesystem", plan.getDynamicObject("sourcesystem"));
            dyc.set("initfinish", plan.getString("initfinish"));
            dyc.set("industrytype", plan.getDynamicObject("industrytype"));
            planAndSonPlanCol.add(dyc);
        });
        return plans.size();
    }


    /**
     * Recursive depth-first walk: children are added after their own descendants, so for A, child
     * B and grandchild C the list gets C then B.
     */
    private void getSonPlan(DynamicObject data, List<DynamicObject> allSonPlans) {
        List<DynamicObject> sonPlans = getSonPlansWithParentId(data.getLong("id"), this.allPlan);
        // Each call scans all of allPlan, so cost grows with tree size times plan count.
        sonPlans.forEach(plan -> getSonPlan(plan, allSonPlans));
        if (!CollectionUtils.isEmpty(sonPlans)) {
            allSonPlans.addAll(sonPlans);
        }

    }

    /**
     * Matches plans whose parent id equals the given id; plans without a parent never match.
     */
    private List<DynamicObject> getSonPlansWithParentId(Long id, DynamicObject[] dys) {
        List<DynamicObject> sonPlanList = Arrays.stream(dys).filter(dyc -> {
            DynamicObject parent = dyc.getDynamicObject("parent");
            if (parent == null) {
                return false;
            }
            return parent.getLong("id") == id;
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sonPlanList)) {
            return new ArrayList<>();
        } else {
            return sonPlanList;
        }
    }

    @Override
    protected int getRowCount() {
        // Each call reruns the full query and rebuilds the page cache.
        return getQualifiedData(getEntryState());
    }

    @Override
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        int currentPageIndex = getEntryState().getCurrentPageIndex();
        // An empty cache means no qualifying plans, so an empty page is returned; startIndex and
        // endIndex are not used, as the page comes from the cache.
        if (CollectionUtils.isEmpty(qualifiedData)) {
            return new DynamicObject[0];
        }
        DynamicObject[] firstPlans = qualifiedData.get(currentPageIndex - 1).get(FIRST_PLANS).toArray(new DynamicObject[0]);
        List<Long> firstPlanIds = Arrays.stream(firstPlans).map(plan -> plan.getLong("id")).collect(Collectors.toList());
        // Reloaded by id and sorted again by createtime, since the loaded order may differ from
        // the cached order.
        DynamicObject[] firstPlanDys = InitPlanServiceHelper.getPlansByIdList(firstPlanIds);
        List<DynamicObject> dys = ConvertUtils.transferArrayToList(firstPlanDys);
        Collections.sort(dys, (o1, o2) -> o2.getDate("createtime").compareTo(o1.getDate("createtime")));
        return dys.toArray(new DynamicObject[0]);
    }

    @Override
    public void setPageIndex(int pageIndex) {
        AbstractGrid.GridState entryState = this.getEntryState();
        // Changing the page or page size rebinds at once, which recounts and rebuilds the cache.
        entryState.setCurrentPageIndex(pageIndex);
        treeEntryGridBindPageData();
    }

    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = this.getEntryState();
        entryState.setPageRows(rows);
        treeEntryGridBindPageData();
    }
}
