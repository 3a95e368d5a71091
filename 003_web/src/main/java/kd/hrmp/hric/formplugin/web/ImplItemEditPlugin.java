/*
 * Drives the edit form for an implementation item, linking a chain of dependent fields: group,
 * business sub-area, entity object scope, initial import template, middle table and implementation
 * class. Each choice clears or refills the fields below it. Data-source codes "A" and "C" and item
 * types decide which panels show and which fields are required, both when a value changes and when
 * a saved record is bound. F7 pickers are narrowed by the values already chosen. Hyperlinks and
 * buttons open child forms whose close callbacks rebuild the entry grids. On save, the front-item
 * multi-select is synced from the entry grid.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;
import kd.hrmp.hric.bussiness.service.BizSubAreaServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;
import kd.hrmp.hric.bussiness.service.MicConfigServiceHelper;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.QFilterUtils;
import kd.hrmp.hric.formplugin.web.util.ImplItemFormUtils;

/**
 * 实施项编辑页面插件
 */
public class ImplItemEditPlugin extends ImplItemBaseEditPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Shared logger; preOpenForm and showImplItemForm write to it.
     */
    private static final Log LOG = LogFactory.getLog(ImplItemEditPlugin.class);
    /**
     * Entity number queried whenever a middle table is looked up by its number.
     */
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";

    /**
     * 读取系统参数，展示校验信息
     */
    ICooperativeDomainService iSystemParamDomainService = ServiceFactory.getService(ICooperativeDomainService.class);

    /**
     * Sets the window caption before the form opens: "new" when there is no primary key, "details"
     * otherwise. A custom "operate" parameter equal to "compose" overrides both with the compose
     * caption.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LOG.info("preOpenForm start");
        // Any source that is not a BaseShowParameter leaves the form unchanged.
        BaseShowParameter showParameter = Optional.ofNullable(e.getSource())
                .filter(BaseShowParameter.class::isInstance)
                .map(it -> (BaseShowParameter) it)
                .orElse(null);
        if (showParameter == null) {
            return;
        }
        // Switched on here for every form this plugin opens; the rest of the method only sets the
        // caption.
        showParameter.setListentimerElapsed(true);

        // setCaption
        if (showParameter.getPkId() == null) {
            showParameter.setCaption(ResManager.loadKDString("新增实施项", "ImplItemEditPlugin_0",
                    "hrmp-hric-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("实施项详情", "ImplItemEditPlugin_1",
                    "hrmp-hric-formplugin", new Object[0]));
        }
        // Checked after the pk test so the compose caption wins even for an existing record.
        if (HRStringUtils.equals((String) showParameter.getCustomParam("operate"), "compose")) {
            showParameter.setCaption(ResManager.loadKDString("组合实施项", "ImplItemEditPlugin_7",
                    "hrmp-hric-formplugin", new Object[0]));
        }
        LOG.info("preOpenForm start");
    }

    /**
     * 数据初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads the tree node selected in the parent list, if the parent is a tree list view; with
        // no such parent the id is "" and no defaults are set.
        String currentNodeId = Optional.ofNullable(this.getView())
                .map(IFormView::getParentView)
                .filter(IListView.class::isInstance)
                .map(it -> (IListView) it)
                .map(IListView::getTreeListView)
                .map(ITreeListView::getTreeModel)
                .map(ITreeModel::getCurrentNodeId)
                .map(String::valueOf)
                .orElse("");
        // Splits on '#' plus the single character after it. For example "x#a123#b456" gives
        // ["x","123","456"]: element 1 is a business-field id and element 2 is a sub-area id.
        String[] ids = currentNodeId.split("\\#.{1}");
        if (ids.length > 1) {
            // Only the group is prefilled when the node id has one separator; the sub-area also
            // needs a second one.
            this.getModel().setValue("group", new HRBaseServiceHelper("hbss_hrbusinessfield").queryOne(ids[1]));
        }
        if (ids.length > 2) {
            this.getModel().setValue("bizsubarea", new HRBaseServiceHelper("hric_bizsubarea").queryOne(ids[2]));
        }
        // New records start with every use scene selected and with the A/C panel layout, which
        // sets the data source to "A".
        setInitScene();
        settingAOrC();
        // Runs last so a new record never starts with front-item rows.
        this.getModel().deleteEntryData("entryentity");
    }


    /**
     * 根据多选前置实施项填充分录
     */
    private void setEntryValue() {
        // Rebuilds the front-item entry rows from the ids in the multi-select field, since both
        // hold the same items. An empty selection leaves the entry as it is.
        DynamicObjectCollection frontImpl = this.getModel().getDataEntity().getDynamicObjectCollection("mulfrontimpl");
        if (!CollectionUtils.isEmpty(frontImpl)) {
            List<Long> idList = frontImpl.stream()
                    .map(it -> it.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());

            setEntryInfo("entryentity", "frontimplitem", idList);
        }
    }

    /**
     * 设置初始化场景为全部使用
     */
    private void setInitScene() {
        // Joins the value of every combo item of usescene into one comma-separated string. For
        // example items 1, 2 and 3 give "1,2,3", so all scenes are selected.
        MainEntityType mainType = this.getModel().getDataEntityType();
        MulComboProp comboProp = (MulComboProp) mainType.getProperties().get("usescene");
        List<ValueMapItem> combodata = comboProp.getComboItems();

        StringBuilder value = new StringBuilder();
        for (int i = 0; i < combodata.size(); i++) {
            value.append(combodata.get(i).getValue());
            // The test skips the comma after the last item.
            if (i < combodata.size() - 1) {
                value.append(",");
            }
        }
        this.getModel().setValue("usescene", value.toString());
    }

    /**
     * After a record loads, fills the front-item entry and derives the implementation class from
     * the scope's number. With no scope, the class is left as stored.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setEntryValue();
        DynamicObject dyc = this.getModel().getDataEntity().getDynamicObject("entityobjscope");
        if (dyc != null) {
            String entityNumber = Optional.ofNullable(dyc.getString("number"))
                    .orElse("");
            changeMicConfig(entityNumber);
        }
    }

    /**
     * Narrows each F7 picker by the value that sits above it in the chain. Sub-areas are filtered
     * by the chosen group's id, which is null when no group is set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String sourceName = Optional.ofNullable(evt)
                .map(BeforeF7SelectEvent::getProperty)
                .map(IMetadata::getName)
                .orElse(null);
        if (HRStringUtils.equals(sourceName, "bizsubarea")) {
            Object id = Optional.ofNullable(this.getModel())
                    .map(IDataModel::getDataEntity)
                    .map(it -> it.getDynamicObject("group"))
                    .map(it -> it.get("id"))
                    .orElse(null);

            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("group", "=", id));
        } else if (HRStringUtils.equals(sourceName, "entityobjscope")) {
            filterAppScope(evt);
        } else if (HRStringUtils.equals(sourceName, "initimporttemplat")) {
            filterInitImportTemplate(evt);
        } else if (HRStringUtils.equals(sourceName, "middletableconf")) {
            filterMiddleTable(evt);
        }
    }

    /**
     * 过滤中间表
     */
    private void filterMiddleTable(BeforeF7SelectEvent evt) {
        // Limits the middle-table picker to the tables tied to the chosen scope through
        // getTableSet. With no scope the set stays empty, so the "in" filter matches nothing.
        DynamicObject dyc = (DynamicObject) this.getModel().getValue("entityobjscope");
        Set<String> middleNumberSet = new HashSet<>();
        if (!ObjectUtils.isEmpty(dyc)) {
            middleNumberSet = getTableSet(dyc.getString("number"));
        }
        FormShowParameter formShowParameter = evt.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("缓存表", "ImplItemEditPlugin_2",
                "hrmp-hric-formplugin", new Object[0]));
        // Switches the picker to the generic list F7 form and sets its caption before the filter
        // is applied.
        formShowParameter.setFormId("bos_listf7");
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("number", "in",
                middleNumberSet.toArray(new String[middleNumberSet.size()])));
    }

    private void filterAppScope(BeforeF7SelectEvent evt) {
        // Passes the picker the application ids from the chosen sub-area's appscope collections as
        // a JSON custom parameter named bizappids; no QFilter is set here. Duplicate ids collapse
        // in the set.
        Object id = Optional.ofNullable(this.getModel())
                .map(IDataModel::getDataEntity)
                .map(it -> it.getDynamicObject("bizsubarea"))
                .map(it -> it.get("id"))
                .orElse(null);
        Set<String> appScopeSet = new HashSet<>();
        DynamicObject[] appScope = BizSubAreaServiceHelper.getAppScopeById(id);
        if (!HRArrayUtils.isEmpty(appScope)) {
            Arrays.stream(appScope)
                    .map(dyc -> dyc.getDynamicObjectCollection("appscope"))
                    .forEach(dyc -> dyc.forEach(dy -> appScopeSet.add(dy.getString("fbasedataid_id"))));
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.setCustomParam("bizappids", SerializationUtils.toJsonString(appScopeSet));
    }


    private void filterInitImportTemplate(BeforeF7SelectEvent evt) {
        // Filters templates by the scope's number. With no scope it compares against "".
        DynamicObject dyc = this.getModel().getDataEntity().getDynamicObject("entityobjscope");
        String number = "";
        if (!ObjectUtils.isEmpty(dyc)) {
            number = Optional.ofNullable(dyc.getString("number"))
                    .orElse("");
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("entityobjscope", "=", number));
    }

    /**
     * Attaches this plugin as the F7 listener for the four pickers handled in beforeF7Select, and
     * as the hyperlink listener for the four entry grids handled in hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // bizsubarea
        BasedataEdit bizSubAreaEdit = this.getView().getControl("bizsubarea");
        bizSubAreaEdit.addBeforeF7SelectListener(this);
        // entityObjScope
        BasedataEdit entityObjScopeEdit = this.getView().getControl("entityobjscope");
        entityObjScopeEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        EntryGrid baseImplEntryGrid = this.getView().getControl("baseimplentry");
        baseImplEntryGrid.addHyperClickListener(this);

        EntryGrid diEntryGrid = this.getView().getControl("dientryentity");
        diEntryGrid.addHyperClickListener(this);
        EntryGrid comDiEntryGrid = this.getView().getControl("comdientryentity");
        comDiEntryGrid.addHyperClickListener(this);

        // 初始化模版
        BasedataEdit initImportTemplateEdit = this.getView().getControl("initimporttemplat");
        initImportTemplateEdit.addBeforeF7SelectListener(this);
        // 中间表
        BasedataEdit middleTableEdit = this.getView().getControl("middletableconf");
        middleTableEdit.addBeforeF7SelectListener(this);
    }


    /**
     * Cascades a field change to the fields that depend on it. Afterwards it re-evaluates the
     * visibility of flexpanelap7, whichever field changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeFieldName = Optional.ofNullable(e)
                .map(PropertyChangedArgs::getProperty)
                .map(IMetadata::getName)
                .orElse("");
        switch (changeFieldName) {
            case "group":
                this.getModel().setValue("bizsubarea", null);
                break;
            // No break here: a new sub-area clears the scope and then falls through to the scope
            // case, which resets the template and the implementation class.
            case "bizsubarea":
                this.getModel().setValue("entityobjscope", null);
            case "entityobjscope":
                setInfluencedValue();
                break;
            case "impltype":
                implTypePropertyChanged(getPropertyChangeNewValue(e));
                break;
            // The template and the middle table keep each other in step: picking one looks up and
            // sets the other.
            case "initimporttemplat":
                setMiddleTableVal();
                break;
            case "middletableconf":
                setImportTemplatVal();
                break;
            case "initfordatasource":
                initForDataSourcePropertyChanged(getPropertyChangeNewValue(e));
                break;
            case "descforinput":
                changeDescForCheckVal();
                break;
            default:
                break;
        }

        // Runs for every field, even ones the switch ignores, so the panel follows the current
        // data source and category.
        this.getView().setVisible(iSystemParamDomainService.getParameterBoolean()
                && checkVerifyIsShow(), "flexpanelap7");
    }


    /**
     * Sets the middle table to the entity whose number matches the template's intermediatetable.
     * Clearing the template clears the middle table too.
     */
    private void setMiddleTableVal() {
        DynamicObject dyc = this.getModel().getDataEntity().getDynamicObject("initimporttemplat");
        if (dyc == null) {
            this.getModel().setValue("middletableconf", null);
            return;
        }
        String midTableNumbr = dyc.getString("intermediatetable");
        DynamicObject midTable = new HRBaseServiceHelper(BOS_ENTITYOBJECT).queryOne(new QFilter[]{new QFilter("number", "=", midTableNumbr)});
        this.getModel().setValue("middletableconf", midTable);
    }

    /**
     * The reverse link: the template is taken from the middle table's number, and clearing the
     * middle table clears the template.
     */
    private void setImportTemplatVal() {
        DynamicObject dyc = this.getModel().getDataEntity().getDynamicObject("middletableconf");
        if (dyc == null) {
            this.getModel().setValue("initimporttemplat", null);
            return;
        }
        this.getModel().setValue("initimporttemplat",
                InitTemplateServiceHelper.getInitTemplateByMidNumber(dyc.getString("number")));
    }

    /**
     * 接口入参描述默认赋值验收标准
     */
    private void changeDescForCheckVal() {
        // Copies the input description into the verification description only for data source "C",
        // and only while the verification text is empty, so text the user typed is never
        // overwritten.
        String initForDataSource = this.getModel().getValue("initfordatasource").toString();
        String descForCheckVal = this.getModel().getValue("descforverification").toString();
        if (HRStringUtils.equals(initForDataSource, "C") && HRStringUtils.isEmpty(descForCheckVal)) {
            this.getModel().setValue("descforverification", this.getModel().getValue("descforinput").toString());
        }
    }

    /**
     * 设置关联属性值
     */
    private void setInfluencedValue() {
        // Whenever the scope changes, the template and class are cleared first. Auto-filling
        // template and middle table from the new scope happens only for data source "A", while the
        // class is always recomputed.
        this.getModel().setValue("initimporttemplat", null);
        this.getModel().setValue("implclass", null);
        DynamicObject dyc = this.getModel().getDataEntity().getDynamicObject("entityobjscope");
        if (dyc == null) {
            return;
        }
        String number = Optional.ofNullable(dyc.getString("number"))
                .orElse("");
        String dataSource = this.getModel().getDataEntity().getString("initfordatasource");
        if (HRStringUtils.equals(dataSource, "A")) {
            changeInitImport(number);
            changeMiddleTable(number);
        }
        changeMicConfig(number);
    }

    /**
     * 获取初始化模版字段对应的中间表
     */
    private void setMiddleTable() {
        // Used on save when no middle table is set. For source "A" it clears the field, then tries
        // to set it from the template's intermediatetable through setMiddleTableConf, which sets a
        // value only on exactly one match.
        if (HRStringUtils.equals(this.getModel().getDataEntity().getString("initfordatasource"), "A")) {
            this.getModel().setValue("middletableconf", null);
        }
        DynamicObject dyc = this.getModel().getDataEntity().getDynamicObject("initimporttemplat");
        if (dyc != null) {
            setMiddleTableConf(new HashSet<String>() {{
                add(dyc.getString("intermediatetable"));
            }});
        }
    }

    /**
     * 获取字段改变后的值
     */
    private String getPropertyChangeNewValue(PropertyChangedArgs e) {
        // Returns the first change's new value as text. An empty change set or a null new value
        // gives "".
        return Optional.ofNullable(e.getChangeSet())
                .filter(ArrayUtils::isNotEmpty)
                .map(it -> it[0])
                .map(ChangeData::getNewValue)
                .map(String::valueOf)
                .orElse("");
    }

    /**
     * 接口类型联动
     */
    private void initForDataSourcePropertyChanged(String newValue) {
        // The form mode is cleared on every change. Only "A" and "C" adjust panels and required
        // fields; any other value stops after the clear.
        this.getModel().setValue("initformode", "");
        switch (newValue) {
            case "A":
                settingInitForDataSourceA();
                break;
            case "C":
                settingInitForDataSourceC();
                break;
            default:
                return;
        }

    }

    /**
     * 接口数据来源为C时的面板设置
     */
    private void settingInitForDataSourceC() {
        // Source "C" hides the scope, template, middle-table, download and class controls and
        // drops their required flags. It requires the input description and the input page address
        // instead.
        getView().setVisible(true, "initfordatasource", "flexpanelap4", "flexpanelap7");
        getView().setVisible(false, "entityobjscope", "initimporttemplat", "downloadicon", "downloadtemp", "middletableconf", "implclass");
        ((BasedataEdit) getControl("entityobjscope")).setMustInput(false);
        ((BasedataEdit) getControl("initimporttemplat")).setMustInput(false);
        ((BasedataEdit) getControl("middletableconf")).setMustInput(false);
        ((TextEdit) getControl("descforinput")).setMustInput(true);
        setDefaultValue(Boolean.TRUE);
    }

    /**
     * 接口数据来源为A时的面板设置
     */
    private void settingInitForDataSourceA() {
        // Source "A" is the reverse of "C": the scope, template and middle table become required,
        // and panel flexpanelap4 and the page address are not.
        getView().setVisible(true, "initfordatasource", "entityobjscope", "initimporttemplat", "downloadicon", "downloadtemp", "middletableconf", "implclass", "flexpanelap7");
        getView().setVisible(false, "flexpanelap4");
        ((BasedataEdit) getControl("entityobjscope")).setMustInput(true);
        ((BasedataEdit) getControl("initimporttemplat")).setMustInput(true);
        ((BasedataEdit) getControl("middletableconf")).setMustInput(true);
        setDefaultValue(Boolean.FALSE);

    }

    /**
     * 设置实施项类型
     */
    private void implTypePropertyChanged(String newValue) {
        // An empty type changes nothing. Otherwise the subtype defaults to the type plus "01", so
        // type "B" gives subtype "B01".
        if (HRStringUtils.isEmpty(newValue)) {
            return;
        }
        this.getModel().setValue("implsubtype", newValue + "01");
        //根据实施项类型判断面板显隐性
        settingAdvconapShowAndHide(newValue);
    }

    /**
     * 根据实施项类型判断 接口类型面板，接口地址面板 必填性，显隐性，默认值
     */
    private void settingAdvconapShowAndHide(String newValue) {
        // The data source is cleared first; settingAOrC or settingB then sets it to "A" or "C" to
        // match the item type.
        this.getModel().setValue("initfordatasource", "");

        // Types "A" and "C" both use data source "A"; every other type uses data source "C".
        if (HRStringUtils.equals(newValue, "A") || HRStringUtils.equals(newValue, "C")) {
            settingAOrC();
        } else {
            settingB();
        }
    }

    /**
     * Layout for data source "A", also used for new records. The descforinput flag is cleared
     * explicitly here, unlike settingInitForDataSourceA, because a switch from type B may have set
     * it.
     */
    private void settingAOrC() {
        getView().setVisible(true, "initfordatasource", "entityobjscope", "initimporttemplat", "downloadicon", "downloadtemp", "middletableconf", "implclass", "flexpanelap7");
        getView().setVisible(false, "flexpanelap4");
        ((TextEdit) getControl("descforinput")).setMustInput(false);
        ((BasedataEdit) getControl("entityobjscope")).setMustInput(true);
        ((BasedataEdit) getControl("initimporttemplat")).setMustInput(true);
        ((BasedataEdit) getControl("middletableconf")).setMustInput(true);
        setDefaultValue(Boolean.FALSE);
        getModel().setValue("initfordatasource", "A");
    }


    /**
     * 根据实施项类型B设置面板的是否必填
     */
    private void settingB() {
        // Same layout as settingInitForDataSourceC, plus setting the source to "C" and keeping the
        // source combo editable.
        getView().setVisible(true, "initfordatasource", "flexpanelap4", "flexpanelap7");
        getView().setVisible(false, "entityobjscope", "initimporttemplat", "downloadicon", "downloadtemp", "middletableconf", "implclass");
        ((BasedataEdit) getControl("entityobjscope")).setMustInput(false);
        ((BasedataEdit) getControl("middletableconf")).setMustInput(false);
        ((BasedataEdit) getControl("initimporttemplat")).setMustInput(false);
        ((TextEdit) getControl("descforinput")).setMustInput(true);
        setDefaultValue(Boolean.TRUE);
        this.getModel().setValue("initfordatasource", "C");
        lockDatasource(false);
    }

    // 锁定或解锁接口数据来源字段
    private void lockDatasource(boolean isLock) {
        // Enable flag for row 0; passing false leaves the combo editable.
        ComboEdit comboEdit = this.getControl("initfordatasource");
        comboEdit.setEnable("initfordatasource", !isLock, 0);
    }

    /**
     * Despite its name, this only toggles whether inputpageaddr is required.
     */
    private void setDefaultValue(boolean inutpageaddr) {
        ((TextEdit) getControl("inputpageaddr")).setMustInput(inutpageaddr);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // System-preset records hide save, the entry add/delete buttons and the vector panels, so
        // the user cannot change them.
        if ((Boolean) this.getModel().getValue("issyspreset")) {
            this.getView().setVisible(Boolean.FALSE,
                    "bar_save",
                    "addentry",
                    "delentry",
                    "diaddentry",
                    "didelentry",
                    "checkvectorap",
                    "inputvectorap",
                    "labelap",
                    "labelap4");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Re-applies the stored layout for existing records; new records got theirs in
        // afterCreateNewData.
        DynamicObject dyc = (DynamicObject) this.getModel().getDataEntity();
        if (ObjectUtils.isEmpty(dyc)) {
            return;
        }
        this.getView().setVisible(iSystemParamDomainService.getParameterBoolean()
                && checkVerifyIsShow(), "flexpanelap7");
        //编辑
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A copy also replays afterLoadData so the front-item entry and the class are rebuilt from
        // the copied values.
        boolean iscopy = getBoolParameter("iscopy");
        if (HRStringUtils.equals(status.name(), OperationStatus.EDIT.name()) || HRStringUtils.equals(status.name(), OperationStatus.VIEW.name())) {
            setPanelStatus(dyc);
        }
        //复制
        if (iscopy) {
            setPanelStatus(dyc);
            afterLoadData(e);
        }

        // When opened from a plan, the page-adding and entry add/delete buttons are hidden.
        boolean isPlanJump = getBoolParameter("isPlanJump");
        if (isPlanJump) {
            this.getView().setVisible(Boolean.FALSE, "addpageforinput", "addpageforcheck", "addentry", "delentry", "diaddentry", "didelentry");
        }
    }

    /**
     * Hidden only when the data source is "C" and the category is "1"; any other combination shows
     * the panel.
     */
    private boolean checkVerifyIsShow() {
        //接口数据来源为C且分类为1时隐藏
        return !(HRStringUtils.equals(ConvertUtils.toString(this.getModel().getValue("initfordatasource")), "C")
                && HRStringUtils.equals(ConvertUtils.toString(this.getModel().getValue("category")), "1"));
    }

    /**
     * Reads a custom Boolean parameter and treats an absent one as false.
     */
    private boolean getBoolParameter(String name) {
        return Optional.ofNullable(
                (Boolean) this.getView().getFormShowParameter().getCustomParam(name)
        ).orElse(false);
    }

    /**
     * 根据数据库显示面板信息
     */
    private void setPanelStatus(DynamicObject dyc) {
        // 加载初始化执行日志
        setInitImplLogPanel(dyc);
        // Applies the layout for the stored data source. The log list is loaded first for every
        // source; values other than "A" or "C" change nothing else.
        switch (dyc.getString("initfordatasource")) {
            case "A":
                this.getView().setVisible(false, "flexpanelap4");
                setMustInput(Boolean.TRUE, "entityobjscope", "initimporttemplat", "middletableconf");
                break;
            case "C":
                this.getView().setVisible(false, "entityobjscope", "initimporttemplat", "downloadicon", "downloadtemp", "middletableconf", "implclass");
                setMustInput(Boolean.TRUE, "descforinput", "inputpageaddr");
                // Category "1" with source "C" hides even more panels, matching the case where
                // checkVerifyIsShow hides flexpanelap7.
                if (HRStringUtils.equals("1", ConvertUtils.toString(this.getModel().getValue("category")))) {
                    this.getView().setVisible(false, "i_category", "i_entity", "i_isinitlog", "i_mulfrontimpl", "comdipanel", "flexpanelap4", "flexpanelap7");
                }
                break;
            default:
        }

    }

    // 在容器中加载初始化执行日志列表
    private void setInitImplLogPanel(DynamicObject dyc) {

        // Embeds the initial-execution log list in container initimpllog and passes the current
        // record's id as the "id" custom parameter.
        ListShowParameter listShowParameter = new ListShowParameter();

        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("initimpllog");
        listShowParameter.setFormId("hric_innerlist");
        listShowParameter.setBillFormId("hric_initimpllog");
        listShowParameter.setCustomParam("id", dyc.getLong("id"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Handles toolbar operations before the platform runs them. Save checks a permission item for
     * hric_implitem and cancels when it is missing. The other handled keys open dialogs or
     * download a file and then cancel the platform operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        switch (operateKey) {
            case "save":
                if (InitPermHelper.hasNotPermission("4715a0df000000ac", this.getView(), "hric_implitem")) {
                    args.setCancel(true);
                    return;
                }
                // 设置前置实施项
                setFrontImplItem();
                // 未设置中间表时按初始化模版带出
                if (this.getModel().getValue("middletableconf") == null) {
                    setMiddleTable();
                }
                break;
            case "downloadtemp":
                downloadTemp();
                // Canceled after the download so the platform does not run the operation itself.
                args.setCancel(true);
                break;
            case "addentry":
                // 前置实施项
                showImplItemF7("entryentity");
                args.setCancel(true);
                break;
            case "diaddentry":
                // Canceled first, then the dialog is opened; the row is added later in
                // closedCallBack.
                args.setCancel(true);
                addDIService();
                break;
            default:
                break;
        }
    }

    /**
     * 前置实施项设置
     */
    private void setFrontImplItem() {

        // Copies the front-item ids from the entry rows into the multi-select, the reverse of
        // setEntryValue.
        List<Long> pkIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                .stream()
                .map(it -> it.getLong("frontimplitem_id"))
                .collect(Collectors.toList());

        List<Long> mulFrontImplIdList = this.getModel().getDataEntity().getDynamicObjectCollection("mulfrontimpl")
                .stream()
                .map(it -> it.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        // 比较下前置实施项，不一样时才更新
        if (!mulFrontImplIdList.equals(pkIdList)) {
            this.getModel().setValue("mulfrontimpl", pkIdList.toArray());
        }

    }

    private void addDIService() {
        // A sub-area is required because its number is passed to the dialog. Without one, a tip is
        // shown and nothing opens.
        Object bizSubArea = this.getModel().getValue("bizsubarea");
        if (ObjectUtils.isEmpty(bizSubArea)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“业务子领域”", "ImplItemEditPlugin_6",
                    "hrmp-hric-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hric_implitemdi");
        showParameter.setCustomParam("bizsubareanumber", ((DynamicObject) bizSubArea).getString("number"));
        OpenStyle style = new OpenStyle();
        StyleCss css = new StyleCss();
        style.setShowType(ShowType.Modal);
        style.setInlineStyleCss(css);
        showParameter.setOpenStyle(style);
        // The result comes back in closedCallBack under action id diServiceAddCallback.
        showParameter.setCloseCallBack(new CloseCallBack(this, "diServiceAddCallback"));
        this.getView().showForm(showParameter);

    }

    /**
     * 初始化模版下载
     */
    private void downloadTemp() {
        // The template must exist and have an intermediatetable number, which is used as the form
        // id of the Excel template to download; either missing shows an error.
        DynamicObject implDy = this.getModel().getDataEntity().getDynamicObject("initimporttemplat");
        if (Objects.isNull(implDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("初始化引入模版为空",
                    "ImplItemEditPlugin_3", "hrmp-hric-formplugin", new Object[0]));
            return;
        }
        String billFormId = implDy.getString("intermediatetable");
        if (Objects.isNull(billFormId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("初始化引入模版没有关联对应的元数据实体",
                    "ImplItemEditPlugin_4", "hrmp-hric-formplugin", new Object[0]));
            return;
        }
        InitTemplateServiceHelper.downloadTempExcel(billFormId, this.getView());
    }


    /**
     * Routes each closed child form by its action id. The F7 and DI-dialog callbacks act only when
     * data was returned. The two edit-form callbacks always reload their entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "entryentity") && closedCallBackEvent.getReturnData() != null) {
            ImplItemFormUtils.handleImplItemF7Callback(this.getView(), "entryentity", "frontimplitem", closedCallBackEvent);
        } else if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "frontImplModifyCallback")) {
            refreshEntry();
        } else if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "diServiceAddCallback") && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            addEntry(returnData);
        } else if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "baseImplItemModifyCallback")) {
            refreshEntry("baseimplentry", "implitem");
        }
    }

    /**
     * Adds one DI row from the dialog result unless the same source system is already in the
     * entry. Values go into the batch row in the field order set by getTableValueSetter.
     */
    private void addEntry(Map<String, Object> returnData) {
        Long sourceSys = (Long) returnData.get("sourcesystem");
        if (this.checkDiSchemeIsAdd(sourceSys)) {
            DynamicObject diScheme = (DynamicObject) returnData.get("discheme");
            TableValueSetter vs = getTableValueSetter();
            vs.addRow(new Object[]{sourceSys, returnData.get("integrationservicetype"), diScheme.getLong("id"), diScheme.getLocaleString("name").getLocaleValue()});
            // The row is created between beginInit and endInit, then updateView pushes the new row
            // to the grid.
            this.getModel().beginInit();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow("dientryentity", vs);
            this.getModel().endInit();
            this.getView().updateView("dientryentity");
        }
    }

    /**
     * Returns false and shows the source system's name when any existing row uses the same source
     * system id, so each source system appears at most once.
     */
    private boolean checkDiSchemeIsAdd(Long sourceSys) {
        DynamicObjectCollection diSchemes = this.getModel().getEntryEntity("dientryentity");
        for (DynamicObject dyc : diSchemes) {
            DynamicObject entitySourceSys = dyc.getDynamicObject("sourcesystem");
            if (sourceSys == entitySourceSys.getLong("id")) {
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s:已配置集成服务，请修改。"
                        , "ImplItemEditPlugin_5", "hrmp-hric-formplugin", new Object[0]), entitySourceSys.getLocaleString("name")));
                return false;
            }
        }
        return true;
    }

    /**
     * The order of these fields must match the value array built in addEntry.
     */
    private TableValueSetter getTableValueSetter() {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("sourcesystem");
        vs.addField("integrationservicetype");
        vs.addField("discheme");
        vs.addField("diname");
        return vs;
    }

    /**
     * Sets the required flag on each named control that is a FieldEdit; other keys are skipped
     * quietly.
     */
    private void setMustInput(Boolean isMust, String... args) {
        Arrays.stream(args)
                .forEach(
                        value -> {
                            if (this.getControl(value) instanceof FieldEdit) {
                                ((FieldEdit) this.getControl(value)).setMustInput(isMust);
                            }
                        }
                );
    }


    /**
     * Routes a hyperlink click by field name. Front items and base items open the item edit form;
     * the two DI grids open the linked integration scheme.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        final String fieldName = evt.getFieldName();
        if (HRStringUtils.equals(fieldName, "f_name")) {
            frontImplItemHyperLink(evt);
        } else if (HRStringUtils.equals(fieldName, "discheme")) {
            diServiceHyperLink(evt);
        } else if (HRStringUtils.equals(fieldName, "comdi_scheme")) {
            comDiServiceHyperLink(evt);
        } else if (HRStringUtils.equals(fieldName, "i_name")) {
            showImplItemForm(evt.getRowIndex(), "baseimplentry", "implitem", "baseImplItemModifyCallback");
        }
    }

    private void diServiceHyperLink(HyperLinkClickEvent evt) {
        showDiServicePage(evt, "dientryentity", "integrationservicetype", "discheme");
    }

    private void comDiServiceHyperLink(HyperLinkClickEvent evt) {
        showDiServicePage(evt, "comdientryentity", "comdi_intservicetype", "comdi_scheme");
    }

    /**
     * Opens the clicked row's scheme in view mode in a main-window tab. The page id is cached in
     * the session under this page's id plus the scheme pk, for example "p1" and 42 give "p142", so
     * a later click reuses the page while it is still open.
     */
    private void showDiServicePage(HyperLinkClickEvent evt, String entryEntity, String diTypeField, String diSchemeField) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection(entryEntity);
        DynamicObject diScheme = dys.get(evt.getRowIndex());
        String diType = diScheme.getString(diTypeField);
        final long pkId = diScheme.getDynamicObject(diSchemeField).getLong("id");

        String pageId = SessionManager.getCurrent().get(this.getView().getPageId() + pkId + "");
        BillShowParameter showParameter;
        if (HRStringUtils.isEmpty(pageId) || SessionManager.getCurrent().getView(pageId) == null) {
            showParameter = new BillShowParameter();
            showParameter.setPkId(pkId);
            // The form id follows the row's service type; other types leave it unset.
            if (HRStringUtils.equals(diType, "isc_service_flow")) {
                showParameter.setFormId("isc_service_flow");
            } else if (HRStringUtils.equals(diType, "isc_data_copy_trigger")) {
                showParameter.setFormId("isc_data_copy_trigger");
            }
            showParameter.setStatus(OperationStatus.VIEW);
            SessionManager.getCurrent().put(this.getView().getPageId() + pkId + "", showParameter.getPageId());
        } else {
            showParameter = (BillShowParameter) SessionManager.getCurrent().getFormShowParameter(pageId);
        }
        showParameter.getOpenStyle().setClientShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void frontImplItemHyperLink(HyperLinkClickEvent evt) {
        showImplItemForm(evt.getRowIndex(), "entryentity", "frontimplitem", "frontImplModifyCallback");
    }


    /**
     * Finds the item id on the clicked row. If the row has no item, it logs a warning and returns;
     * otherwise it opens the item edit form with the given callback id.
     */
    private void showImplItemForm(int rowIndex, String entryEntity, String implItemField, String callBackActionId) {
        Optional<Long> idOp = Optional.ofNullable(this.getModel())
                .map(it -> it.getDataEntity(true))
                .map(it -> it.getDynamicObjectCollection(entryEntity))
                .map(it -> it.get(rowIndex))
                .map(it -> it.getDynamicObject(implItemField))
                .map(it -> it.getLong("id"));
        if (!idOp.isPresent()) {
            LOG.warn("no data exists, current row: {}, entry count: {}", rowIndex, this.getModel().getDataEntity().getDynamicObjectCollection(entryEntity).size());
            return;
        }
        ImplItemFormUtils.showImplItemForm(this.getView(), idOp.get(), OperationStatus.EDIT, new CloseCallBack(this, callBackActionId));
    }


    /**
     * Reloads the front-item rows after their edit form closes.
     */
    private void refreshEntry() {
        refreshEntry("entryentity", "frontimplitem");
    }

    @SuppressWarnings("unchecked")
    private void refreshEntry(String entryEntity, String implItemField) {
        // Deletes the rows and refills them from the same ids so edits made in the child form
        // show. Clearing the changed flag keeps this reload from counting as a user edit.
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryEntity);
        List<Long> idList = collection.stream()
                .map(it -> it.getDynamicObject(implItemField))
                .map(it -> it.getLong("id"))
                .collect(Collectors.toList());
        this.getModel().deleteEntryData(entryEntity);
        setEntryInfo(entryEntity, implItemField, idList);
        this.getModel().setDataChanged(false);
    }

    /**
     * Skips the close-time no-field check. If the parent is a list view, it refreshes the list and
     * sends that action to it so the list shows the latest data.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);

        IFormView formView = this.getView().getParentView();
        if (formView instanceof ListView) {
            formView.invokeOperation("refresh");
            this.getView().sendFormAction(formView);
        }
    }

    /**
     * 联动反写初始化引入模版字段
     */
    private void changeInitImport(String number) {
        // Fills the template only when the scope has exactly one. With zero or several, the field
        // stays empty for the user to pick.
        this.getModel().setValue("initimporttemplat", null);
        // 调用服务端查询应用范围下的初始化模版
        DynamicObject[] dynamicObjects = InitTemplateServiceHelper.getTemplateListByAppScope(number);
        if (dynamicObjects.length > 1) {
            return;
        }
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            this.getModel().setValue("initimporttemplat", dynamicObjects[0]);
        }
    }

    /**
     * 联动反写实现类字段
     */
    private void changeMicConfig(String entityNumber) {
        // The class is always replaced by whatever the service returns for the scope number.
        this.getModel().setValue("implclass", MicConfigServiceHelper.getImplementNameByAppScope(entityNumber));
    }

    /**
     * 联动反写中间表字段
     */
    private void changeMiddleTable(String number) {
        // Same rule as changeInitImport: a middle table is filled only when exactly one matches
        // the tables from getTableSet.
        this.getModel().setValue("middletableconf", null);
        // 所有的中间表集合
        Set<String> middleNumberSet = getTableSet(number);
        DynamicObject[] entityObjects = new HRBaseServiceHelper(BOS_ENTITYOBJECT)
                .query(new QFilter[]{new QFilter("number", "in", middleNumberSet)});
        if (entityObjects.length > 1) {
            return;
        }
        if (!ObjectUtils.isEmpty(entityObjects)) {
            this.getModel().setValue("middletableconf", entityObjects[0]);
        }
    }


    /**
     * 设置中间表
     */
    private void setMiddleTableConf(Set<String> middleNumberSet) {
        // Sets the middle table only on a single match; zero or several leave it cleared.
        this.getModel().setValue("middletableconf", null);
        DynamicObject[] entityObjects = new HRBaseServiceHelper(BOS_ENTITYOBJECT)
                .query(new QFilter[]{new QFilter("number", "in", middleNumberSet)});
        if (entityObjects.length == 1) {
            this.getModel().setValue("middletableconf", entityObjects[0]);
        }
    }

    /**
     * 获取中间表
     */
    private Set<String> getTableSet(String number) {
        // Collects the intermediate tables of the scope's templates. If the current template is
        // among them, only its table is returned. For example templates T1→M1 and T2→M2 with T2
        // selected give {M2}; with no match both are returned.
        Set<String> middleNumberSet = new HashSet<>();
        Set<String> resultSet = new HashSet<>();
        DynamicObject[] dataByAppScopeNumbers = InitTemplateServiceHelper.getDataByAppScopeNumber(number);
        DynamicObject template = (DynamicObject) this.getModel().getValue("initimporttemplat");
        Arrays.stream(dataByAppScopeNumbers)
                .forEach(data -> {
                    // 优先查询出来与初始化引入字段相关联的中间表
                    if (template != null && data.get("id").equals(template.getPkValue())) {
                        resultSet.add(data.getString("intermediatetable"));
                    }
                    middleNumberSet.add(data.getString("intermediatetable"));
                });
        return resultSet.size() == 0 ? middleNumberSet : resultSet;
    }

    @Override
    protected QFilter getImplItemF7QFilter(String entryEntity) {
        // Limits the item F7 to enabled records and combines that with the base filter for the
        // same entry.
        QFilter qFilter = QFilterUtils.getEnableQFilter();
        qFilter.and(super.getImplItemF7QFilter(entryEntity));
        return qFilter;
    }

    /**
     * Tells the base plugin which entry field holds the front implementation item.
     */
    @Override
    public String getEntryImplItemField() {
        return "frontimplitem";
    }
}
