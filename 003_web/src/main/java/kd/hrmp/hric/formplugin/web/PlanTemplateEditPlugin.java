/*
 * Drives the edit form of a plan template, whose plan tree lives in the page cache as a
 * Base64-serialized list of plan objects under the key held by planPageCache. On bind, that list
 * is loaded from the database, copied from a source template, or built from the chosen business
 * areas, and is then drawn into the tree view. A tree click copies one node's name, description,
 * configuration mode, areas, industry type and implementation items into the form. Field changes,
 * F7 returns and entry deletions write back into the cached node through the domain service, and
 * every operation receives the cached string as an option variable. The node being shown is
 * tracked under the CURRENT_NODE_ID cache key, falling back to the template's own primary key.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IPTplPlanDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPlanTemplateDomainService;
import kd.hrmp.hric.common.constants.PlanTemplateConstants;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.QFilterUtils;
import kd.hrmp.hric.formplugin.web.util.ImplItemFormUtils;

/**
 * 方案模板编辑页面
 */
public class PlanTemplateEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener,
        TreeNodeQueryListener, PlanTemplateConstants, HyperLinkClickListener {

    /**
     * Domain service that draws plan lists into the tree view, filters them by name and derives
     * plan-level areas from the editable ones.
     */
    IPlanTemplateDomainService planTemplateDomainService = ServiceFactory.getService(IPlanTemplateDomainService.class);
    /**
     * Domain service that loads, copies, builds, serializes and patches the cached plan list; its
     * updatePlanTemp returns a new serialized string, which callers must store back into the page
     * cache.
     */
    IPTplPlanDomainService pTplPlanDomain = ServiceFactory.getService(IPTplPlanDomainService.class);
    /**
     * Key of the implementation item panel, which is hidden when the current node's mode is A or
     * when no editable business sub-area is chosen.
     */
    String implItemPanel = "advconap1";
    /**
     * Page cache key holding the id of the tree node currently shown; the map from
     * pTplPlanListToMap is looked up with this string.
     */
    String CURRENT_NODE_ID = "currentNodeId";

    /**
     * 高级面板工具栏控件标识
     */
    String ADV_CON_TOOLBAR_AP = "advcontoolbarap1";

    /**
     * 动态浮动面板控件标识
     */
    String FLEX_PANEL_AP_TIP =  "flexpanelap3";

    /**
     * 方案模板缓存容器
     */
    String planPageCache = "hric_ptplplan";



    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only new forms get a fresh id here, so later code can pass the template's primary key to
        // createPlanCollection and look up the same value as the root node id.
        if (HRStringUtils.equals(getView().getFormShowParameter().getStatus().name(), OperationStatus.ADDNEW.name())) {
            getModel().getDataEntity().set("id", ID.genLongId());
            Boolean isCopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
            // 若复制的为系统预置，复制后取消勾选系统预置
            if (isCopy != null && isCopy) {
                // Keeps the source's preset flag as a custom parameter before clearing it, because
                // afterBindData needs it to choose how the plan tree is copied.
                getView().getFormShowParameter().setCustomParam("issyspreset", getModel().getValue("issyspreset"));
                getModel().setValue("issyspreset", false);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The sub-area picker is editable only when at least one business area is chosen;
        // updateSubArea applies the same rule when the areas change.
        getView().setEnable(!CollectionUtils.isEmpty((DynamicObjectCollection)getModel().getValue("ptplebizarea")), "ptplebizsubarea");

        OperationStatus status = getView().getFormShowParameter().getStatus();
        DynamicObject baseDataEntity = getView().getModel().getDataEntity();
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        Boolean isCopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        // Copy path: the tree for the new id is rebuilt either from the business areas (preset
        // source) or from the source template's stored plans.
        if (isCopy != null && isCopy) {
            // Id of the template being copied, used to load its stored plans.
            Long pkId = (Long)((BillShowParameter) getView().getFormShowParameter().getShowParameter()).getPkId();// pkId数据库里方案模板Id
            // 源数据为系统预置数据
            boolean isSysPreset = (Boolean) getView().getFormShowParameter().getShowParameter()
                    .getCustomParam("issyspreset");
            if (isSysPreset) {
                // A preset source is rebuilt from the copied business areas rather than from
                // stored plans, using the new id from beforeBindData.
                createPlanCollection(pkValue);
                updatePlanConfigTree("");
            }
            // 源数据为非系统预置数据
            else {
                // Loads and deserializes the source's stored plans, then lets the domain produce
                // copies to be saved under the new template.
                List<DynamicObject> pTplPlanList =
                        SerializationUtils.deSerializeFromBase64(pTplPlanDomain.loadPlanInfo(pkId));
                List<DynamicObject> copyPTplPlanList = pTplPlanDomain.copyPTplPlanList(pTplPlanList);
                // 更换方案模板id
                copyPTplPlanList.forEach(copyPTplPlan -> {
                    // The copy whose parent id is 0 is the root node; the form takes its id so
                    // that the root lookup by primary key in setPlanTempInfo finds it.
                    if (copyPTplPlan.getLong("parent.id") == 0L) {
                        getModel().getDataEntity().set("id", copyPTplPlan.getLong("id"));
                    }
                });
                TreeView treeView = this.getView().getControl("treeviewap");
                planTemplateDomainService.setTreeForPlanTemplate(treeView, copyPTplPlanList);
                // 方案模板缓存
                getView().getPageCache().put(planPageCache, SerializationUtils.serializeToBase64(copyPTplPlanList));
            }
            // Shows the root node, whose id equals the template's primary key in both copy
            // branches.
            setPlanTempInfo(String.valueOf(getModel().getDataEntity().getPkValue()));
        }
        else if (baseDataEntity.getBoolean("issyspreset")) {
            getView().setEnable(false, new String[]{"newentry","deleteentry"});
            showPlanFromDbOrBizArea(false, pkValue);
        }
        else if (HRStringUtils.equals(status.name(), OperationStatus.EDIT.name())) {
            showPlanFromDbOrBizArea(true, pkValue);
        }
        DynamicObjectCollection bizSubAreaCo = getModel().getDataEntity().getDynamicObjectCollection("ptplebizsubarea");
        // With no editable sub-area chosen, both the item panel and the mode A tip panel are
        // hidden.
        if(bizSubAreaCo.size() ==0){
            getView().setVisible(false,implItemPanel, FLEX_PANEL_AP_TIP);
        }
        // Runs on every bind, including copies and new forms.
        setEnableByMutex(pkValue);
    }

    /**
     * 页面展示逻辑
     * 数据库查询或者根据方案模板业务领域信息构造
     * @param fromDb 标识是否从数据库查询
     * @param pkValue 方案模板id
     */
    private void showPlanFromDbOrBizArea(boolean fromDb, Long pkValue) {
        if (fromDb) { // 从数据库查询（1.编辑 2.非系统预置）
            String planTempInfoCache = pTplPlanDomain.loadPlanInfo(pkValue);
            getView().getPageCache().put(planPageCache, planTempInfoCache);
            List<DynamicObject> pTplPlanList =
                    SerializationUtils.deSerializeFromBase64(planTempInfoCache);
            TreeView treeView = this.getView().getControl("treeviewap");
            planTemplateDomainService.setTreeForPlanTemplate(treeView, pTplPlanList);
        } else {// 读取业务领域（新增/系统预置）
            createPlanCollection(pkValue);
            updatePlanConfigTree("");
        }
        setPlanTempInfo(String.valueOf(pkValue));
        getModel().setDataChanged(false);
    }

    /**
     * Requests the mutex for this template id on entity hric_ptplbase and operation refresh; if
     * the lock is not granted, the add and delete entry buttons are disabled, and this method
     * touches no other control.
     */
    private void setEnableByMutex(Long pkValue) {
        StringBuilder errMsg = new StringBuilder();
        MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(pkValue), null, null, "hric_ptplbase", "refresh", true,
                "default");
        boolean mutex = MutexHelper.require(getView(), lockInfo, errMsg);
        if (!mutex) {
            getView().setEnable(false, new String[]{"newentry","deleteentry"});
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All three base data fields route through beforeF7Select, which tells them apart by
        // property name.
        BasedataEdit bizAreaEdit = this.getView().getControl("ptplebizarea");
        bizAreaEdit.addBeforeF7SelectListener(this);
        BasedataEdit bizSubAreaEdit = this.getView().getControl("ptplebizsubarea");
        bizSubAreaEdit.addBeforeF7SelectListener(this);
        BasedataEdit industryType = this.getView().getControl( "industrytype");
        industryType.addBeforeF7SelectListener(this);

        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        // Hooks the search box that filters the plan tree.
        addListener();
        // 对工具栏注册itemClick事件
        Toolbar toolbar = this.getView().getControl(ADV_CON_TOOLBAR_AP);
        toolbar.addItemClickListener(this);

        EntryGrid entry = this.getView().getControl( "hric_ptplitementry");
        // Hyperlinks in the item entry open the linked implementation item read-only.
        entry.addHyperClickListener(this);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The row index comes from the event, so the clicked row's item id is read; the item form
        // opens in view status with no callback.
        Long entityId = (Long) this.getModel().getValue("fbasedataid_id", evt.getRowIndex());
        ImplItemFormUtils.showImplItemForm(this.getView(), entityId, OperationStatus.VIEW, null);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // Null-safe lookup of the property name; a null event or property gives null, which
        // matches no branch.
        String sourceName = Optional.ofNullable(evt)
                .map(BeforeF7SelectEvent::getProperty)
                .map(IMetadata::getName).orElse(null);
        // 业务子领域拉框取业务领域分组下的所有业务子领域
        if (HRStringUtils.equals(sourceName, "ptplebizsubarea")) {
            // Sub-area choices are limited to those whose group is one of the chosen business
            // areas.
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();

            DynamicObjectCollection bizAreaCollection = (DynamicObjectCollection)getModel().getValue("ptplebizarea");
            HashSet<Long> ids = new HashSet<>();
            // Each multi-select row holds the selected base data object at property index 1; its
            // id is collected into the set used by the group filter.
            bizAreaCollection.stream().map(row->row.get(1))
                    .map(row->(DynamicObject)row)
                    .forEach(row->ids.add((Long) row.get("id")));
            showParameter.getListFilterParameter().setFilter(new QFilter("group", "in", ids));
        }
        else if (HRStringUtils.equals(sourceName, "industrytype")) {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // The callback id industrytype sends the selection to closedCallBack, which writes it
            // to the cache and refreshes the items.
            showParameter.setCloseCallBack(new CloseCallBack(this, "industrytype"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation on the form carries the serialized plan list under the option variable
        // hric_ptplplan.
        FormOperate formOperate = (FormOperate)args.getSource();
        String planTempInfoCache = getView().getPageCache().get(planPageCache);
        formOperate.getOption().setVariableValue("hric_ptplplan",planTempInfoCache);
        String operateKey = formOperate.getOperateKey();
        // 新增实施项时弹出实施项选择列表
        if ("addentry".equals(operateKey)) {
            // addentry never adds a blank row itself; it opens a filtered picker and cancels the
            // operation.
            planShowImplItemF7(args);
        }

    }

    /**
     * The picker lists only enabled implementation items that belong to one of the current plan's
     * sub-areas and are not yet in the entry; for example, sub-areas {10, 11} with item 5 in the
     * entry yield enabled and id not in (5) and bizsubarea in (10, 11).
     */
    private void planShowImplItemF7(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection bizAreaCo = getModel().getDataEntity().getDynamicObjectCollection("ptplplbizsubarea");

        List<Long> bizAreaIdLis = bizAreaCo.stream().map(bizAreaMul ->
                bizAreaMul.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());

        DynamicObjectCollection itemEntryCo = getModel().getEntryEntity("hric_ptplitementry");

        List<Long> implItemIdList = itemEntryCo.stream().map(entry ->
                entry.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());

        QFilter enableQFilter = QFilterUtils.getEnableQFilter();
        enableQFilter.and(new QFilter("id", "not in", implItemIdList));
        enableQFilter.and(new QFilter("bizsubarea", "in", bizAreaIdLis));

        ImplItemFormUtils.showImplItemF7(getView(), new CloseCallBack(this, "hric_ptplitementry"), (enableQFilter));
        // Cancelling stops the addentry operation; the selected rows are added later in
        // closedCallBack under action id hric_ptplitementry.
        args.setCancel(true);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A picker closed without a choice returns null and leaves the entry unchanged.
        if(HRStringUtils.equals(closedCallBackEvent.getActionId(), "hric_ptplitementry")) {
            if(closedCallBackEvent.getReturnData() == null) {
                return;
            }
            ListSelectedRowCollection rowList = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            List<Long> addImplItem = rowList.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .map(it->(Long)it)
                    .collect(Collectors.toList());
            // Appends without clearing; the picker already excluded items present in the entry, so
            // existing rows stay as they are.
            setEntryEntity(addImplItem,false);
            // Sorts the entry rows before the whole entry collection is written back to the
            // current node in the cache.
            HricDynamicObjectUtils.entitySort("hric_ptplitementry",getModel(),getView());
            // 对单据体中实施项数据更新至pageCache
            DynamicObjectCollection implItemCollection = getModel().getEntryEntity("hric_ptplitementry");
            updatePlanTemp("fbasedataid", implItemCollection);
        }
        else if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "industrytype")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (null != returnData) {
                // Only the first selected row's key is used; the cache is updated before
                // updateImplItem reads it back.
                getModel().setValue("industrytype", returnData.get(0).getPrimaryKeyValue());
                // 更新缓存行业大类数据
                updatePlanTemp("industrytype", getModel().getValue("industrytype"));
                // 更新实施项数据并展示
                updateImplItem();
            }
        }
    }

    /**
     * 行业大类变更时动态更新实施项
     * 按照业务子领域引用实施项表
     */
    private void updateImplItem() {
        // Reads the node currently shown from the cache. In mode A the entry is left untouched,
        // since its panel is hidden there; in other modes the node's cached items go to
        // HricDynamicObjectUtils.updateEntry with the model, and the grid is redrawn.
        List<DynamicObject> pTplPlanList =
                SerializationUtils.deSerializeFromBase64(getView().getPageCache().get(planPageCache));
        Map<String, DynamicObject> pTplPlanMap = pTplPlanDomain.pTplPlanListToMap(pTplPlanList);
        String id = getView().getPageCache().get(CURRENT_NODE_ID);
        DynamicObject pTplPlan = pTplPlanMap.get(id);
        // 普通/混合模式下，实施项联动更新
        if (!HRStringUtils.equals(pTplPlan.getString("configmode"), "A")) {
            HricDynamicObjectUtils.updateEntry(pTplPlan.getDynamicObjectCollection("hric_ptplitementry"), getModel());
            getView().updateView("hric_ptplitementry");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A missing property maps to an empty name, which reaches the default branch.
        String changeFieldName = Optional.ofNullable(e)
                .map(PropertyChangedArgs::getProperty)
                .map(IMetadata::getName)
                .orElseGet(()->"");
        // Read before the switch so that the recompute branch shows the root node afterwards.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        switch (changeFieldName) {

            // 业务子领域
            case "ptplebizsubarea":
                // 业务子领域关联带出对应业务领域
                updateBizAreaAndSubBizArea();
                break;

            // 业务领域
            case "ptplebizarea":
                // 业务领域变更子业务领域置空
                updateSubArea();
                break;

            // A chosen industry type is handled in closedCallBack. Only clearing it to null falls
            // through to the recompute below, so emptying the field rebuilds the plan list from
            // the areas, redraws the tree and shows the root.
            case "industrytype":
                // 行业大类有值时不重算方案
                if (getModel().getValue("industrytype") != null) {
                    break;
                }
            // Recreates the whole cache from the business areas, so edits made to nodes in the
            // previous cache are replaced.
            case "ptplbizsubarea":
                // 重算方案配置树
                createPlanCollection((Long)getModel().getDataEntity().getPkValue());
                updatePlanConfigTree("");
                setPlanTempInfo(String.valueOf(pkValue));
                break;

            case "ffillfront":
                // 增加前序方案切换
                updateBizAreaAndSubBizArea();
                break;

            // 方案名称
            case "planname":
                // Only the first change set entry is read; the cache is updated before the tree is
                // redrawn so that the new name appears.
                Object newValue = e.getChangeSet()[0].getNewValue();
                updatePlanTemp(changeFieldName, newValue);
                updatePlanConfigTree("");
                break;

            // 方案描述 名称相同
            case "plandescription":
                // Only the cache changes here; the tree is not redrawn.
                newValue = e.getChangeSet()[0].getNewValue();
                updatePlanTemp(changeFieldName, newValue);
                break;

            // 配置模式变更
            case "configmode":
                newValue = e.getChangeSet()[0].getNewValue();
                // 值未变更直接返回
                if (getCurrentNodeInfo().getString("configmode").equals(newValue)) {
                    return;
                }
                updatePlanTemp(changeFieldName, newValue);
                updatePlanConfigTree("");
                // null reuses the current node, so the panels and combo options are refreshed for
                // the new mode.
                setPlanTempInfo(null);
                break;

            // 实施业务项
            case "fbasedataid":
                // Any item field edit stores the whole entry collection for the current node.
                DynamicObjectCollection implItemCollection = getModel().getEntryEntity("hric_ptplitementry");
                updatePlanTemp(changeFieldName, implItemCollection);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // 处理删除实施项事件
        if ("deleteentry".equals(evt.getOperateKey())) {
            // After rows are deleted, the remaining entry rows are passed to the domain under the
            // key deleteentry to patch the current node, and the returned string replaces the
            // cache.
            String planTempInfoCache = getView().getPageCache().get(planPageCache);
            String id = getView().getPageCache().get(CURRENT_NODE_ID);
            DynamicObjectCollection implItemCollection = getModel().getEntryEntity("hric_ptplitementry");
            String afterCache = pTplPlanDomain.updatePlanTemp(planTempInfoCache, id, evt.getOperateKey(), implItemCollection);
            //更新缓存；
            getView().getPageCache().put(planPageCache, afterCache);
        }
    }



    /**
     * 缓存更新
     * @param changeFieldName 变更字段
     * @param newValue 新值
     */
    private void updatePlanTemp(String changeFieldName, Object newValue) {
        // A missing cache means no plans exist yet, so the change is refused with a business error
        // asking for sub-area data.
        String planTempInfoCache = getView().getPageCache().get(planPageCache);
        if (planTempInfoCache == null) {
            String kdString = ResManager.loadKDString(
                    "请输入业务子领域数据",
                    "PlanTemplateEditPlugin_1","hrmp-hric-formplugin", new Object[0]);
            throw new KDBizException(kdString);
        }
        // Without a selected node, the root is updated, since its id equals the template's primary
        // key.
        String id = getView().getPageCache().get(CURRENT_NODE_ID);
        if (id == null) {
            id = String.valueOf(getModel().getDataEntity().getPkValue());
        }
        // The domain returns a new serialized list; it must be stored back, or the change is lost.
        String pTplPlanCache = pTplPlanDomain.updatePlanTemp(planTempInfoCache, id, changeFieldName, newValue);
        getView().getPageCache().put(planPageCache, pTplPlanCache);
    }

    /**
     * Same lookup as updatePlanTemp, but it returns the node itself, or null if the id is not in
     * the cached list.
     */
    private DynamicObject getCurrentNodeInfo() {
        String planTempInfoCache = getView().getPageCache().get(planPageCache);
        if (planTempInfoCache == null) {
            String kdString = ResManager.loadKDString(
                    "请输入业务子领域数据",
                    "PlanTemplateEditPlugin_1","hrmp-hric-formplugin", new Object[0]);
            throw new KDBizException(kdString);
        }
        String id = getView().getPageCache().get(CURRENT_NODE_ID);
        if (id == null) {
            id = String.valueOf(getModel().getDataEntity().getPkValue());
        }
        List<DynamicObject> pTplPlanList =
                SerializationUtils.deSerializeFromBase64(planTempInfoCache);
        Map<String, DynamicObject> pTplPlanMap = pTplPlanDomain.pTplPlanListToMap(pTplPlanList);
        return pTplPlanMap.get(id);
    }

    /**
     * 创建方案缓存数据
     * 基于方案模板业务领域信息
     * 子领域不为空按子领域创建方案信息+实施项
     * @param pkValue 方案模板id
     */
    private void createPlanCollection(Long pkValue) {
        // Plan-level areas, plan-level sub-areas and editable sub-areas are all passed to the
        // domain to build the nodes.
        DynamicObjectCollection bizArea = (DynamicObjectCollection)getModel().getValue("ptplbizarea");
        DynamicObjectCollection bizSubArea = (DynamicObjectCollection)getModel().getValue("ptplbizsubarea");
        DynamicObjectCollection eBizSubArea = (DynamicObjectCollection)getModel().getValue("ptplebizsubarea");
        List<DynamicObject> planInfoList = pTplPlanDomain.createPlanInfo(pkValue,bizArea, bizSubArea, eBizSubArea);
        // The serialized result replaces the whole cache.
        String planTempInfoCache = pTplPlanDomain.toBase64String(planInfoList);
        //  更新缓存
        getView().getPageCache().put(planPageCache, planTempInfoCache);
    }

    /**
     * 业务子领域变更后业务领域处理
     */
    private void updateBizAreaAndSubBizArea() {
        // Clears the plan-level areas and the industry type first, so the values set below start
        // from empty.
        getModel().setValue("ptplbizarea", null);
        getModel().setValue("ptplbizsubarea", null);
        getModel().setValue("industrytype", null);
        this.getView().updateView("industrytype");
        // Ids of the editable areas and sub-areas, read at index 1 of each multi-select row as in
        // beforeF7Select.
        List<Long> bizArea = ((DynamicObjectCollection) getModel().getValue("ptplebizarea"))
                .stream().map(row -> row.get(1))
                .map(row -> (DynamicObject) row)
                .map(row -> row.getLong("id"))
                .collect(Collectors.toList());
        List<Long> bizSubArea = ((DynamicObjectCollection) getModel().getValue("ptplebizsubarea"))
                .stream().map(row->row.get(1))
                .map(row->(DynamicObject)row)
                .map(row->row.getLong("id"))
                .collect(Collectors.toList());
        // With ffillfront on, the domain derives the plan-level areas from both id lists;
        // otherwise the editable selections are copied as they are.
        boolean isAddPre = (boolean) getModel().getValue("ffillfront");
        if(isAddPre) {
            Map<String, Object> resultMap = planTemplateDomainService.getBizAreaAndSubBizArea(bizArea, bizSubArea);
            getModel().setValue("ptplbizarea", resultMap.get("ptplbizarea"));
            getModel().setValue("ptplbizsubarea", resultMap.get("ptplbizsubarea"));
        }
        else {
            getModel().setValue("ptplbizarea", bizArea.toArray());
            getModel().setValue("ptplbizsubarea", bizSubArea.toArray());
        }
    }

    /**
     * 业务领域变更后子领域处理
     */
    private void updateSubArea() {
        // Clears the sub-areas after an area change; the sub-area picker stays enabled only while
        // some area remains.
        getModel().setValue("ptplebizsubarea", null);
        this.getView().setEnable(!CollectionUtils.isEmpty((DynamicObjectCollection)getModel().getValue("ptplebizarea")), "ptplebizsubarea");
    }

    /**
     * 更新方案模板编辑树信息
     * @param name 搜索名称，为空时展示全部
     */
    private void updatePlanConfigTree(String name) {
        TreeView treeView = this.getView().getControl("treeviewap");
        String planTempInfoCache = getView().getPageCache().get(planPageCache);
        List<DynamicObject> pTplPlanList =
                SerializationUtils.deSerializeFromBase64(planTempInfoCache);
        // An empty or null name draws every node; otherwise the deserialized list is filtered by
        // name first. The cache string itself is not changed, so clearing the search restores the
        // full tree.
        if (!HRStringUtils.isEmpty(name)) {
            planTemplateDomainService.filterPTplPlanList(pTplPlanList, name);
        }
        planTemplateDomainService.setTreeForPlanTemplate(treeView, pTplPlanList);
    }

    /**
     * No action when the tree asks for children; setTreeForPlanTemplate sets the nodes.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Makes the clicked node current and shows it.
        setPlanTempInfo(evt.getNodeId().toString());
        // The industry type is editable only on the root node, which has an empty parent id.
        if (HRStringUtils.isEmpty(evt.getParentNodeId().toString())) {
            getView().setEnable(true, "industrytype");
        } else {
            getView().setEnable(false, "industrytype");
        }

    }

    /**
     * 模板树切换节点执行展示
     * nodeId为空时按当前节点刷新方案信息
     * @param nodeId 节点id
     */
    public void setPlanTempInfo(String nodeId) {
        // A non-null id becomes the current node; null refreshes whichever node is current.
        if (nodeId != null) {
            getView().getPageCache().put(CURRENT_NODE_ID, nodeId);
        } else {
            nodeId = getView().getPageCache().get(CURRENT_NODE_ID);
        }
        String planTempInfoCache = getView().getPageCache().get(planPageCache);
        List<DynamicObject> pTplPlanList =
                SerializationUtils.deSerializeFromBase64(planTempInfoCache);
        Map<String, DynamicObject> pTplPlanMap = pTplPlanDomain.pTplPlanListToMap(pTplPlanList);
        DynamicObject planInfoDyn = pTplPlanMap.get(nodeId);
        // 刷新树，（树为空首次进入打开时）
        if (planInfoDyn == null) {
            // When no node matches, for example because the list is empty or the id is absent, the
            // form is left unchanged.
            return;
        }
        String configMode = planInfoDyn.getString("configmode");
        getModel().setValue("planname", planInfoDyn.getLocaleString("planname"));
        getModel().setValue("configmode", configMode);
        getModel().setValue("plandescription", planInfoDyn.getLocaleString("plandescription"));
        DynamicObjectCollection bizSubAreaCollection =
                planInfoDyn.getDynamicObjectCollection("ptplplbizsubarea");
        // The plan-level area fields take the base data ids of the node's rows.
        getModel().setValue("ptplplbizarea", planInfoDyn.getDynamicObjectCollection("ptplplbizarea")
                .stream().map(s -> s.get("fbasedataid_id")).toArray());
        getModel().setValue("ptplplbizsubarea", bizSubAreaCollection.stream()
                .map(s -> s.get("fbasedataid_id")).toArray());
        // 更新实施项清单 （A、B、C模式）
        DynamicObjectCollection entryCo = planInfoDyn.getDynamicObjectCollection("hric_ptplitementry");
        // Replaces every entry row with the node's items.
        setEntryEntity(entryCo.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toList()), true);
        // 单个业务子领域且为B/C模式时，配置模式不提供A选项
        boolean isEdit = bizSubAreaCollection.size()==1
                &&(planInfoDyn.getString("configmode").equals("B")
                ||planInfoDyn.getString("configmode").equals("C"));
        // Example: one sub-area in mode B gives the options B and C; two sub-areas in mode B, or
        // one in mode A, give A, B and C.
        if (isEdit) {
            setComboItem(false);
        }else{
            setComboItem(true);
        }
        // Mode A shows the tip panel instead of the item list.
        if("A".equals(configMode)){
            getView().setVisible(true, FLEX_PANEL_AP_TIP);
            this.getView().setVisible(false, this.implItemPanel);
        }else{
            // 非A模式不展示提示面板
            getView().setVisible(false, FLEX_PANEL_AP_TIP);
            this.getView().setVisible(true, this.implItemPanel);
        }
        // The industry type is set in init mode and then redrawn by updateView; each cached node
        // carries its own value.
        getModel().beginInit();
        getModel().setValue("industrytype", planInfoDyn.getDynamicObject("industrytype"));
        getModel().endInit();
        getView().updateView("industrytype");
        // Switching nodes only fills the display, so the form is not marked dirty.
        getModel().setDataChanged(false);
    }

    /**
     * 设置配置模式下拉选项
     * @param isIncludePlan 是否包含A选项
     */
    private void setComboItem(boolean isIncludePlan) {
        ComboEdit configModeEdit = this.getView().getControl("configmode");
        List<ComboItem> comboItems = new ArrayList<>();
        // Display names come from the configmode combo metadata, keyed by value; A, B and C must
        // all be defined there, and Collectors.toMap throws if a value appears twice.
        List<ValueMapItem> data = ((ComboProp) getModel().getDataEntity().getDynamicObjectType().getProperty("configmode")).getComboItems();
        Map<String, ValueMapItem> itemMap = data.stream().collect(Collectors.toMap(ValueMapItem::getValue, Function.identity()));
        if (isIncludePlan) {
            comboItems.add(new ComboItem(itemMap.get("A").getName(), "A"));
        }
        comboItems.add(new ComboItem(itemMap.get("B").getName(), "B"));
        comboItems.add(new ComboItem(itemMap.get("C").getName(), "C"));
        // Options appear in the order A, B, C.
        configModeEdit.setComboItems(comboItems);
    }
    /**
     * 创建单据体实体行（基础资料）
     * @param itemList 实施项id列表
     * @param clear 是否先清除原有实施项
     */
    private void setEntryEntity(List<Long> itemList, boolean clear) {
        // 清除原有实施项信息
        if (clear) {
            // Clearing removes every row, so an empty list leaves the entry empty.
            getModel().deleteEntryData("hric_ptplitementry");
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows are created in one batch in init mode, one row per id with only fbasedataid_id set,
        // and the grid is redrawn afterwards.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("fbasedataid_id", new Object[0]);
        itemList.forEach(itemId->vs.addRow(new Object[]{itemId}));
        model.batchCreateNewEntryRow("hric_ptplitementry", vs);
        model.endInit();
        getView().updateView("hric_ptplitementry");
    }

    private void addListener(){
        // The search box handler redraws the plan tree filtered by the entered text.
        Search searchControl = this.getControl("searchap");
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        String planTempInfoCache = getView().getPageCache().get(planPageCache);
        searchControl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                // This emptiness check uses the cache value read when registerListener added the
                // listener, not the value at search time.
                if (HRStringUtils.isEmpty(planTempInfoCache)) {
                    return;
                }
                String searchText = see.getText();
                updatePlanConfigTree(searchText);
            }
        });
    }
}
