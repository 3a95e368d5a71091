/*
 * Shows initialization plans in a paged tree entry grid, with a filter panel bound to the
 * hric_initplan entity and toolbar operations for adding, copying, importing from a template,
 * deleting and viewing logs. A search merges all filters into one QFilter and stores it,
 * serialized, in the page cache under the page id joined with the current user id.
 * newTreeEntryGrid reads that key each time it builds the custom grid, and beforeBindData swaps
 * that grid into the form before data is bound. Deletion runs in two steps that share state
 * through the page cache: deletePlan sorts the selected rows into deletable and rejected sets and
 * asks for confirmation, then deleteConfirmCallBack reads the sets back, deletes, reports and
 * logs.
 */
package kd.hrmp.hric.formplugin.web.plantree;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.common.util.LogUtils;
import kd.hrmp.hric.common.util.QFilterUtils;
import kd.hrmp.hric.formplugin.web.util.InitPlanFormUtils;

/**
 *  初始化计划列表界面
 */
public class PlanTreeListPlugin extends HRDataBaseEdit implements FilterContainerInitListener,
    AfterSearchClickListener, ItemClickListener, HyperLinkClickListener {

    private static Log LOG = LogFactory.getLog(PlanTreeListPlugin.class);

    // 只处理状态为待配置的数据。
    private String STATUS_IS_NOT_A_MSG = ResManager.loadKDString("该计划不是待配置状态", "PlanTreeListPlugin_0", "hrmp-hric-formplugin");
    /**
     * getTipsMsg picks this message when a rejected row has status "A", so that row was rejected
     * only because it has a parent plan.
     */
    private String STATUS_IS_A_MSG = ResManager.loadKDString("该计划不是总计划", "PlanTreeListPlugin_1", "hrmp-hric-formplugin");

    /**
     * copyPlan and deletePlan both show this when no grid row is selected.
     */
    private String EMPTY_MSG = ResManager.loadKDString("请选择要执行的数据", "PlanTreeListPlugin_2", "hrmp-hric-formplugin");

    /**
     * The %s is filled with the count of all selected rows, including rows that will not be
     * deleted; e.g. 3 selected with 1 deletable still reads 3.
     */
    private String ISDEL_MSG = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "PlanTreeListPlugin_3", "hrmp-hric-formplugin");

    // 共%1$s个计划，删除成功%2$s条，失败%3$s条
    private String TOP_TIPS = ResManager.loadKDString("共%1$s个计划，删除成功%2$s条，失败%3$s条", "PlanTreeListPlugin_4", "hrmp-hric-formplugin");

    /**
     * getTipsMsg fills the %s with one of the two status messages, once for each rejected plan.
     */
    private String TIPS = ResManager.loadKDString("%s不能删除，不再处理数据！", "PlanTreeListPlugin_5", "hrmp-hric-formplugin");

    /**
     * Field of the log entity that viewAllLog filters on, matched against "hric_initplan".
     */
    private static final String BIZOBJ = "bizobj";

    // 删除确认事件标识
    private static final String DEL_CONFIREM = "delConfirem";
    // 待删除数据编码缓存标识
    private static final String PAGECACHE_NEED_DEL_IDS = "needDelIds";
    // 需要提示不可删除的数据编码集合缓存标识
    private static final String PAGECACHE_NEED_TIPS_IDS = "needTipsIds";

    /**
     * Serves as the key of the grid control and also of the entry collection read from the model,
     * so both lookups rely on this one value.
     */
    private static final String KEY_LIST_ENTRYENTITY = "treeentryentity";
    // hric_initplan中配置在过滤方案中的字段。
    private static final String[] SCHEME_FILTER_COLUMN_FIELD =
        {"number", "name", "startdate", "enddate", "actualenddate", "planstatus", "datarange", "createtime", "initfinish"};

    // hric_initplan数据实体中的字段与对应的过滤方案字段名
    private static final Map<String, String> SCHEME_FILTER_COLUMN_BASEDATA_FIELD = new ImmutableMap.Builder()
        .put("industrytype", "industrytype.name")
        .put("parent", "parent.name")
        .put("group", "group.name")
        .put("bizsubarea", "bizsubarea.name")
        .put("planperson", "planperson.name")
        .put("creator", "creator.name")
        .put("sourcesystem", "sourcesystem.name").build();

    @Override
    public void initialize() {
        super.initialize();
        // The filter container may be missing from the form; when it is present, its queries
        // target hric_initplan and its init and search events come back to this plugin.
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (filterContainer != null) {
            // 设置实体查询
            filterContainer.setEntityId("hric_initplan");
            // 设置共享方案
            filterContainer.setNeedShareScheme(true);
            // 添加初始化过程监听
            filterContainer.addFilterContainerInitListener(this);
            // 添加查询事件监听
            filterContainer.addAfterSearchClickListener(this);
        }
        // Registering the key as a custom control makes the framework call onGetControl for it,
        // which is where the custom grid is supplied.
        getView().addCustomControls(new String[] {KEY_LIST_ENTRYENTITY});
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // 动态添加快捷面板中的字段。
        evt.addFilterColumn(new FilterColumn("number"));
        evt.addFilterColumn(new FilterColumn("name"));
        // 添加普通查询类型
        evt.addFilterColumn(new CommonFilterColumn("planstatus"));
        // Runs straight after planstatus is added so the quick panel's status combo loses its "E"
        // option; the scheme columns are cleaned separately at the end because they are held in a
        // separate list.
        removeToBeConfiguredStatus(evt.getCommonFilterColumns());
        // 初始化过滤方案字段
        Arrays.stream(SCHEME_FILTER_COLUMN_FIELD).forEach(field -> {
            // Plain fields are added as scheme columns under their own names, so no caption is set
            // here.
            evt.addFilterColumn(new SchemeFilterColumn(field));
        });
        // 获取hric_initplan实体的属性集合
        DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType("hric_initplan").getProperties();
        // 初始化过滤方案基础资料字段
        SCHEME_FILTER_COLUMN_BASEDATA_FIELD.entrySet().forEach(entry -> {
            // For base-data fields the column filters on the ".name" path, and its caption is the
            // display name of the entity property named by the map key; e.g. "parent" gives the
            // column "parent.name" with the parent property's caption. Each map key must therefore
            // name a property of hric_initplan.
            SchemeFilterColumn schemeFilterColumn = new SchemeFilterColumn(entry.getValue());
            // 以实体属性的显示名称作为过滤标题
            schemeFilterColumn.setCaption(((IDataEntityProperty)properties.get(entry.getKey())).getDisplayName());
            evt.addFilterColumn(schemeFilterColumn);
        });
        // 移除面板中的状态“待配置”
        removeToBeConfiguredStatus(evt.getSchemeFilterColumns());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The key is compared ignoring case, and a new grid is built on every such request; the
        // hyperlink listener is attached so that hyperLinkClick receives link clicks from the
        // grid.
        if (KEY_LIST_ENTRYENTITY.equalsIgnoreCase(e.getKey())) {
            // 绑定超链接事件
            TreeEntryGrid treeEntryGrid = newTreeEntryGrid();
            treeEntryGrid.addHyperClickListener(this);
            e.setControl(treeEntryGrid);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A home_qfilter_scheme passed in by the opener is a serialized filter, and it is written
        // to the same page-plus-user cache key that click uses. This step comes before the grid is
        // replaced, so the first grid built reads the seeded filter.
        String homeQfilterScheme = (String) getView().getFormShowParameter().getCustomParam("home_qfilter_scheme");
        if (HRStringUtils.isNotEmpty(homeQfilterScheme)) {
            getView().getPageCache().put(getView().getPageId() + RequestContext.get().getCurrUserId() + "", homeQfilterScheme);
        }
        // 替换为自定义的分录树控件
        getParentOfTreeEntryGrid().getItems().set(0, newTreeEntryGrid());
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        // 触发查询，缓存分录树的查询条件
        // 获取快捷面板参数
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        // 获取过滤参数
        List<QFilter> otherFilters = searchClickEvent.getFilterParameter().getQFilters();
        // Quick-panel filters are appended to the filter parameter's own list, so everything below
        // works on one combined list.
        if (!CollectionUtils.isEmpty(fastQFilters)) {
            otherFilters.addAll(fastQFilters);
        }
        // 设置查询条件
        if (!CollectionUtils.isEmpty(otherFilters)) {
            // The first filter is taken out of the list and the rest are ANDed onto it; e.g. [a,
            // b, c] becomes a.and(b).and(c), which is serialized for newTreeEntryGrid to read.
            QFilter listQFilters = otherFilters.remove(0);
            for (QFilter qFilter : otherFilters) {
                listQFilters.and(qFilter);
            }
            getView().getPageCache().put(getView().getPageId() + RequestContext.get().getCurrUserId() + "", listQFilters.toSerializedString());
        } else {
            // With no filters the key is set to null, which newTreeEntryGrid treats as an empty
            // string and so builds the grid with no filter. The cache is written before the rebind
            // that follows, because the grid built for that rebind reads its filter from this key.
            getView().getPageCache().put(getView().getPageId() + RequestContext.get().getCurrUserId() + "", null);
        }
        // 开启分页之后 点击不管前面的有没有值都需要重新赋值
        ((HricCustomTreeEntryGrid)newTreeEntryGrid()).treeEntryGridBindPageData();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The switch runs only after the operation has finished; any operate key that is not
        // listed is ignored.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // 新增计划
            case "new":
                newPlan();
                break;
            case "importtemplate":
                openTempPage();
                break;
            case "copy":
                this.copyPlan();
                break;
            case "delete":
                this.deletePlan();
                break;
            case "viewalllog":
                this.viewAllLog();
                break;
            case "refresh":
                // Refresh re-renders only the grid control. The filter cached under the
                // page-plus-user key stays in place.
                getView().updateView(KEY_LIST_ENTRYENTITY);
                break;
            case "close":
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 打开模板选择列表
     */
    private void openTempPage() {
        // Opens hric_ptplbase as a modal 900x600 lookup list that allows a single choice, limited
        // to rows that pass the enable filter.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hric_ptplbase");
        parameter.setFormId(FormMetadataCache.getListFormConfig("hric_ptplbase").getF7ListFormId());
        OpenStyle style = new OpenStyle();
        StyleCss css = new StyleCss();
        style.setShowType(ShowType.Modal);
        css.setWidth("900px");
        css.setHeight("600px");
        style.setInlineStyleCss(css);
        parameter.setOpenStyle(style);
        parameter.setShowTitle(false);
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.setF7Style(0);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(QFilterUtils.getEnableQFilter());
        parameter.setListFilterParameter(listFilterParameter);
        // The action id "hric_ptplbase" is what closedCallBack checks to tell that the template
        // picker has closed.
        parameter.setCloseCallBack(new CloseCallBack(this, "hric_ptplbase"));
        this.getView().showForm(parameter);
    }

    /**
     * 获取返回数据，打开新增页面
     * @param evt 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the template picker's close is handled here, and a null return means the user
        // closed it without choosing.
        if (HRStringUtils.equals(evt.getActionId(), "hric_ptplbase")) {
            if (evt.getReturnData() != null) {
                // The picker is single-select, so only the first selected row is read, and its
                // primary key is cast to Long.
                Long pkId = (Long)((ListSelectedRowCollection)evt.getReturnData()).get(0).getPrimaryKeyValue();
                FormShowParameter showParameter;
                // The session maps each template id to the page id of the add-plan page opened for
                // it. If that page still exists it is shown again, and otherwise a new page is
                // created and its id recorded, so picking the same template twice brings back the
                // same tab.
                String pageId = (String)SessionManager.getCurrent().get(pkId + "");
                if (HRStringUtils.isEmpty(pageId) || SessionManager.getCurrent().getView(pageId) == null) {
                    showParameter = new FormShowParameter();
                    showParameter.setFormId("hric_inittempaddplan");
                    showParameter.setCustomParam("pkid", pkId.toString());
                    SessionManager.getCurrent().put(pkId + "", showParameter.getPageId());
                } else {
                    showParameter = (FormShowParameter)SessionManager.getCurrent().getFormShowParameter(pageId);
                }
                // Either way the page opens as a new tab in the main window.
                showParameter.getOpenStyle().setClientShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Every confirm dialog that closes is forwarded here, and deleteConfirmCallBack checks the
        // callback id itself.
        deleteConfirmCallBack(evt);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Each step of the Optional chain stops on null, so a missing model, entity, entry
        // collection, row or id ends the chain empty and the click is ignored. The event's row
        // index selects the row in the model's entry collection.
        Optional<Long> pkId = Optional.ofNullable(getModel())
            .map(it -> it.getDataEntity(true))
            .map(it -> it.getDynamicObjectCollection(KEY_LIST_ENTRYENTITY))
            .map(it -> it.get(evt.getRowIndex()))
            .map(it -> it.getLong("id"));
        if (!pkId.isPresent()) {
            return;
        }
        // Opens the plan with the id read from the clicked row.
        InitPlanFormUtils.linkInitPlan(getView(), pkId.get());
    }

    /**
     * 移除面板中的状态“待配置”
     * @param filterColumns
     */
    private void removeToBeConfiguredStatus(List<FilterColumn> filterColumns) {
        // Only the first column whose field is planstatus is changed, and the method does nothing
        // when there is no such column.
        Optional<FilterColumn> planStatusColumn = filterColumns.stream()
            .filter(column -> HRStringUtils.equals(column.getFieldName(), "planstatus"))
            .findFirst();
        if (!planStatusColumn.isPresent()) {
            return;
        }
        FilterColumn filterColumn = planStatusColumn.get();
        List<ComboItem> comboItems = new ArrayList<>();
        // Any column that is not a CommonFilterColumn is cast to SchemeFilterColumn, so this list
        // must hold only those two kinds.
        if(filterColumn instanceof CommonFilterColumn){
            comboItems = ((CommonFilterColumn)filterColumn).getComboItems();
        } else {
            comboItems = ((SchemeFilterColumn)filterColumn).getComboItems();
        }
        // Removes every combo item whose value is "E" from the list the column returned.
        comboItems.removeIf(comboItem -> HRStringUtils.equals(comboItem.getValue(), "E"));
    }

    /**
     * 重写treauentrygrid，处理页面查询过滤
     *
     * @return treeEntryGrid
     */
    protected TreeEntryGrid newTreeEntryGrid() {
        // Copies the child items, keys, model and view from the grid at index 0 of the parent
        // container. After beforeBindData has swapped in a replacement, later calls copy from that
        // replacement.
        HricCustomTreeEntryGrid newTreeEntryGrid = new HricCustomTreeEntryGrid();
        // Precondition: item 0 of the parent container must be a TreeEntryGrid, or this cast
        // fails.
        TreeEntryGrid oldTreeEntryGrid = (TreeEntryGrid) ((Container)this.getParentOfTreeEntryGrid()).getItems().get(0);
        newTreeEntryGrid.getItems().addAll(oldTreeEntryGrid.getItems());
        newTreeEntryGrid.setKey(oldTreeEntryGrid.getKey());
        newTreeEntryGrid.setEntryKey(oldTreeEntryGrid.getEntryKey());
        newTreeEntryGrid.setModel(oldTreeEntryGrid.getModel());
        newTreeEntryGrid.setView(oldTreeEntryGrid.getView());
        // Paging is switched on with 20 rows per page.
        newTreeEntryGrid.setSplitPage(true);
        newTreeEntryGrid.setPageRow(20);
        String qFilterStr = getView().getPageCache().get(getView().getPageId() + RequestContext.get().getCurrUserId() + "");
        // A missing or empty cache entry means no search filter, so the grid gets null filters.
        if (HRStringUtils.isEmpty(qFilterStr)) {
            newTreeEntryGrid.setListQFilters(null);
        } else {
            newTreeEntryGrid.setListQFilters(QFilter.fromSerializedString(qFilterStr));
        }
        return newTreeEntryGrid;
    }

    /**
     * 父Container容器
     * @return container
     */
    protected Container getParentOfTreeEntryGrid() {
        // Relies on the form layout, in which the root's third child (index 2) is the container
        // that holds the grid.
        FormRoot formRoot = (FormRoot)getView().getRootControl();
        Container container = (Container)formRoot.getItems().get(2);
        return container;
    }

    /**
     * 打开编辑新增界面
     */
    protected void newPlan() {
        // The session key made from this page id plus "newAdd" remembers the add page, so pressing
        // new again reuses an open tab rather than opening a second one.
        String pageId = (String)SessionManager.getCurrent().get(getView().getPageId() + "newAdd");
        BillShowParameter showParameter = null;
        if (HRStringUtils.isEmpty(pageId) || SessionManager.getCurrent().getView(pageId) == null) {
            showParameter = new BillShowParameter();
            showParameter.setFormId("hric_initplan");
            SessionManager.getCurrent().put(getView().getPageId() + "newAdd", showParameter.getPageId());
        } else {
            showParameter = (BillShowParameter)SessionManager.getCurrent().getFormShowParameter(pageId);
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置可以操作状态
        showParameter.setHasRight(true);
        // The page opens with rights already granted, as set just above, whether the parameter is
        // new or reused.
        getView().showForm(showParameter);
    }

    /**
     * 查看日志
     */
    protected void viewAllLog() {
        // Opens the generic bos_list form over the hbss_history_logview entity, showing only log
        // rows whose bizobj is hric_initplan.
        ListShowParameter lsp = new ListShowParameter();
        // 列表表单
        lsp.setFormId("bos_list");
        // 列表表单标识
        lsp.setBillFormId("hbss_history_logview");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter(BIZOBJ, "=", "hric_initplan"));
        lsp.setListFilterParameter(listFilterParameter);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setHasRight(true);
        getView().showForm(lsp);
    }

    /**
     * 复制计划
     */
    protected void copyPlan() {
        // 获取分录树控件
        TreeEntryGrid grid = (TreeEntryGrid)getView().getControl(KEY_LIST_ENTRYENTITY);
        // 获取当前选中行
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        // Copying needs exactly one selected row: none gives the empty-selection tip, and more
        // than one gives the no-batch-copy tip.
        if (ObjectUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(EMPTY_MSG);
            return;
        } else if (selectedRows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "PlanTreeListPlugin_6", "hrmp-hric-formplugin"));
            return;
        }
        int index = selectedRows[0];
        // 获取选中行实体对象
        DynamicObject selectedData = getModel().getEntryRowEntity(KEY_LIST_ENTRYENTITY, index);
        // 获取行计划实体ID
        long pkId = selectedData.getLong("id");

        // Looks the plan up again by id, because the row shown may be out of date; a null result
        // shows an error and nothing is opened.
        if (InitPlanServiceHelper.getPlansById(pkId) == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已经不存在，可能被其他人删除了", "PlanTreeListPlugin_7", "hrmp-hric-formplugin"));
            return;
        }

        ShowParameter(pkId);
    }


    /**
     * 删除计划
     */
    protected void deletePlan() {
        // Each entry holds one selected row's values as strings, and the list is split below into
        // deletable rows and rejected rows.
        List<Map<String, String>> delIdLists = new ArrayList<>();

        // 获取分录树控件
        TreeEntryGrid grid = (TreeEntryGrid)getView().getControl(KEY_LIST_ENTRYENTITY);
        // 获取选中的行号
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        // Nothing is cached and no dialog is shown when the selection is empty.
        if (ObjectUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(EMPTY_MSG);
            return;
        }

        // Reads the id, number, parent id and status of each selected row from the model's entry
        // collection.
        Arrays.stream(selectedRows).forEach(row -> {
            // 获取选中的行实体对象
            DynamicObject selectedData = getModel().getEntryRowEntity(KEY_LIST_ENTRYENTITY, row);
            // 获取行实体ID、编号、父计划ID、计划状态
            Map<String, String> delPlanMap = new HashMap<>();
            delPlanMap.put("id", selectedData.getLong("id") + "");
            delPlanMap.put("number", selectedData.getString("number"));
            DynamicObject parent = selectedData.getDynamicObject("parent");
            // A plan with no parent gets an empty parentid, which the check below reads as a
            // top-level plan.
            delPlanMap.put("parentid", parent == null ? "" : (parent.getLong("id") + ""));
            delPlanMap.put("planstatus", selectedData.getString("planstatus"));
            delIdLists.add(delPlanMap);
        });

        // 待删除的数据ID集合
        List<Map<String, String>> needDelIds = new ArrayList<>();
        List<Map<String, String>> needTipsIds = new ArrayList<>();

        // 只有无父计划且状态为A的计划可删除，其余计划给出提示
        delIdLists.forEach(it -> {
            // A row is deletable only when it has no parent and its status is "A". E.g. a child
            // plan with status "A" is rejected, and getTipsMsg then reports it as not a master
            // plan, while a top-level plan with any other status is reported as not in the
            // to-configure status.
            if (HRStringUtils.isEmpty(it.get("parentid")) && HRStringUtils.equals(it.get("planstatus"), "A")) {
                // Deletable rows keep id and number, while rejected rows keep number and status,
                // the fields the callback needs for deleting and for its messages.
                needDelIds.add(new HashMap<String, String>() {{
                    put("id", it.get("id"));
                    put("number", it.get("number"));
                }});
            } else {
                needTipsIds.add(new HashMap<String, String>() {{
                    put("number", it.get("number"));
                    put("planstatus", it.get("planstatus"));
                }});
            }
        });

        // Both lists are cached as JSON because the confirm answer arrives in a later request. The
        // confirm is shown even when no row is deletable.
        getPageCache().put(PAGECACHE_NEED_DEL_IDS, JSONObject.toJSONString(needDelIds));
        getPageCache().put(PAGECACHE_NEED_TIPS_IDS, JSONObject.toJSONString(needTipsIds));
        // 删除时给与提醒信息
        this.getView().showConfirm(String.format(Locale.ROOT, ISDEL_MSG, delIdLists.size()), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
            new ConfirmCallBackListener(DEL_CONFIREM, this));
    }

    /**
     * 删除计划操作确认回调函数
     *
     * @param evt 删除确认事件
     */
    protected void deleteConfirmCallBack(MessageBoxClosedEvent evt) {
        // 待删除的数据ID集合
        List<Map<String, String>> needDelIds = JSONObject.parseObject(getView().getPageCache().get(PAGECACHE_NEED_DEL_IDS), List.class);
        // Both lists are parsed back from JSON, and each element is used as a string-keyed map.
        List<Map<String, String>> needTipsIds = JSONObject.parseObject(getView().getPageCache().get(PAGECACHE_NEED_TIPS_IDS), List.class);

        // The deletion runs only for this dialog's callback id and a Yes answer; on any other
        // answer the cached lists are left in place.
        if (HRStringUtils.equals(evt.getCallBackId(), DEL_CONFIREM)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // Ids are parsed back to Long and passed in one call, which is still made with an
                // empty array when every row was rejected.
                InitPlanServiceHelper.delMasterPlans(needDelIds.stream().map(map -> Long.parseLong(map.get("id"))).toArray(Long[]::new));
                List<String> needDelTips = needDelIds.stream().map(map -> map.get("number")).collect(Collectors.toList());
                String logTips = "";
                if (!CollectionUtils.isEmpty(needDelTips)) {
                    // Joins the deleted numbers with "、" inside the success message; e.g. numbers
                    // P1 and P2 give one message listing "P1、P2".
                    logTips = String.format(Locale.ROOT, ResManager.loadKDString("编号%s，删除成功；", "PlanTreeListPlugin_9", "hrmp-hric-formplugin"), Joiner.on("、").join(needDelTips));
                }
                if (!CollectionUtils.isEmpty(needTipsIds)) {
                    // A summary is shown only when some rows were rejected. The counts come from
                    // the two cached lists; e.g. 2 deletable and 1 rejected give a total of 3, 2
                    // succeeded and 1 failed, and getTipsMsg supplies the per-plan reasons as the
                    // detail.
                    String secondTip = String.format(Locale.ROOT, TOP_TIPS, needDelIds.size() + needTipsIds.size(), needDelIds.size(), needTipsIds.size());
                    this.getView().showConfirm(secondTip, getTipsMsg(needTipsIds), MessageBoxOptions.OK, ConfirmTypes.Delete, null);

                    // The list of rejected numbers goes into the log text, after the success part
                    // when there is one.
                    secondTip = String.format(Locale.ROOT, ResManager.loadKDString("编号%s，删除失败；", "PlanTreeListPlugin_10", "hrmp-hric-formplugin"), Joiner
                        .on("、").join(needTipsIds.stream().map(map -> map.get("number")).collect(Collectors.toList())));
                    if (HRStringUtils.isNotEmpty(logTips)) {
                        logTips += secondTip;
                    } else {
                        logTips = secondTip;
                    }
                }
                // 记录删除日志
                LogUtils.recordAppLog("hric_initplan", ResManager.loadKDString("删除", "PlanTreeListPlugin_8", "hrmp-hric-formplugin"), logTips);
                // The cached lists are cleared and the grid re-rendered only after a confirmed
                // deletion has been logged.
                getPageCache().remove(PAGECACHE_NEED_DEL_IDS);
                getPageCache().remove(PAGECACHE_NEED_TIPS_IDS);
                getView().updateView(KEY_LIST_ENTRYENTITY);
            }
        }
    }

    /**
     * Builds one line per rejected plan in the form number, colon, then the TIPS message holding
     * the reason, with each line ending in a newline.
     */
    private String getTipsMsg(List<Map<String, String>> needTipsIds) {
        StringBuilder msg = new StringBuilder();
        needTipsIds.forEach(tip -> {
            String number = tip.get("number");
            String planStatus = tip.get("planstatus");
            msg.append(number + ":").append(String.format(Locale.ROOT, TIPS, HRStringUtils.equals(planStatus, "A") ? STATUS_IS_A_MSG : STATUS_IS_NOT_A_MSG))
                .append("\n");
        });
        return msg.toString();
    }

    /**
     * 复制操作展示加载界面，顺带处理其自定义参数
     *
     * @param pkId id
     */
    private void ShowParameter(long pkId) {
        // Opens a new hric_initplan bill in add-new status in a main-window tab. The iscopy flag
        // and the source plan id, as a string, are passed as custom parameters.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hric_initplan");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("iscopy", Boolean.TRUE);
        customParams.put("id", pkId + "");
        showParameter.setCustomParams(customParams);
        // 设置可以操作状态
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }



}
