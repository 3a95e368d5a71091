/*
 * Drives the edit form of an initialization import template. The header picks a business field
 * group, a sub-area and an entity, and the tree entry treeentryentity lists that entity's fields
 * with import, must-input and validate-exist flags. Choosing an entity rebuilds the tree through
 * InitTemplateServiceHelper, derives the intermediate table name and refreshes the unique-check
 * and group-mutex dropdowns from the ticked rows. A flag edit on one row is linked within the row,
 * pushed down to child rows and rolled up to parents, and each cascaded cell is also sent to the
 * client. On open, a saved template is compared with the entity's current fields and merged when
 * they differ; a successful save starts the async task named in the save options.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.isv.ISVService;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.service.AsyncTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.BizSubAreaServiceHelper;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.formplugin.web.util.InitFormUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Acts as both the form plugin and the F7 listener for the bizsubarea and entityobjscope fields,
 * which registerListener attaches to this instance.
 */
public class InitTemplateEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {


    private static final Log log = LogFactory.getLog(InitTemplateEditPlugin.class);

    /**
     * Localized caption of the bill-head node; head rows whose entityname equals it do not change
     * the caption prefix in getComboItems.
     */
    private String RES_BILLHEAD_NAME = ResManager.loadKDString("单据头", "InitTemplateEditPlugin_0", "hrmp-hric-formplugin");

    /**
     * Tip shown when an up or down move would shift an id or pid row.
     */
    private String RES_REMOVE_ERROR = ResManager.loadKDString("移动属性不能改变内码属性的位置",
            "InitTemplateEditPlugin_3", "hrmp-hric-formplugin", new Object[0]);

    /**
     * Error shown when the change log is requested before the template has a database id.
     */
    private String RES_SAVE_TEMP_FIRST = ResManager.loadKDString("请先保存模板", "InitTemplateEditPlugin_4", "hrmp-hric-formplugin");

    private final String KING_DEE = "kingdee";

    /**
     * Upper bound on the generated intermediate table name; changeTableName truncates longer names
     * to this many characters.
     */
    private Integer TABLE_NAME_MAX_LENGTH=25;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every case reads the first change only, so row is the entry row of the first changed
        // cell; header fields use the same index without it mattering.
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int row = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            // Header fields form a chain (group, then bizsubarea, then entityobjscope), and
            // changing one clears the next so a stale child selection never stays under a new
            // parent.
            case "group":
                this.getModel().setValue("bizsubarea", null);
                break;
            case "bizsubarea":
                this.getModel().setValue("entityobjscope", null);
                break;
            // The tree is rebuilt before the dropdown items are recomputed, because getComboItems
            // reads the current treeentryentity rows.
            case "entityobjscope":
                // 选择实体对象范围
                this.choseProperties(e, model);
                // 选择实体范围后，设置中间表名称
                this.changeTableName(model);
                // 切换实体后清空唯一性检查字段
                model.setValue("uniquestring", null);
                // 切换实体后清空组内互斥字段
                model.setValue("groupfield", null);
                // 改变唯一性检查字段备选数据
                this.changeUniqueAndGroupFieldItems(model);
                break;
            // A changed table name clears importtemplateid.
            case "intermediatetable":
                this.getModel().setValue("importtemplateid", null);
                break;
            // Row linking runs first so the unique-check items and the cleanup of uniquestring see
            // the final isimport values of the row and its cascaded rows.
            case "isimport":
                //是否导入
                this.dealImportAndMustData(model, proxy, propertyName, row);
                //改变唯一性检查的备选数据
                this.changeUniqueAndGroupFieldItems(model);
                //改变唯一性检查字段值
                this.changeUniqueString(model, row);
                break;
            // Only the group-mutex items depend on ismustinput, so only they are rebuilt here.
            case "ismustinput":
                this.dealImportAndMustData(model, proxy, propertyName, row);
                //改变组内互斥字段的备选数据
                this.changeGroupFieldItems(model);
                break;
            default:
                break;
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        // On save the permission check runs before anything else; a denied user gets the operation
        // cancelled and the table name is left as typed.
        if ("save".equals(operateKey)) {
            // 权限校验
            if (InitPermHelper.hasNotPermission("4715a0df000000ac", this.getView(), "hric_initinducttp")) {
                args.setCancel(true);
                return;
            }
            //保存时，强制转成小写
            String tableName = Optional.ofNullable((String) this.getModel().getValue("intermediatetable")).orElse("");
            this.getModel().setValue("intermediatetable", tableName.toLowerCase());
        }

        // showlog is cancelled unconditionally because it only opens a dialog; the log view is
        // opened only when the permission check passes.
        if ("showlog".equals(operateKey)) {
            args.setCancel(true);
            if (InitPermHelper.hasNotPermission("47150e89000000ac", this.getView(), "hric_initinducttp")) {
                return;
            }
            //打开生成日志具体页面
            this.openMidTableGenLog();
        }
        // The download is performed here and the platform operation is then cancelled, so no
        // server operation runs for this key.
        if ("btndownload".equals(operateKey)) {
            //下载模板
            InitTemplateServiceHelper.downloadTempExcel(this.getModel().getDataEntity(), this.getView());
            args.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads the current node of the tree list that opened this form; any missing link (no
        // parent, not a list, no tree) yields an empty string.
        String s = (String)Optional.ofNullable(this.getView()).map(IFormView::getParentView)
                .filter(IListView.class::isInstance).map((it) -> {
                    return (IListView)it;
                }).map(IListView::getTreeListView).map(ITreeListView::getTreeModel)
                .map(ITreeModel::getCurrentNodeId).map(String::valueOf).orElse("");
        // 当前树节点id以分隔符级联各级分类id，依次取分组和业务子领域
        String[] ids = s.split("\\#.{1}");
        if (ids.length > 1) {
            this.getModel().setValue("group", (new HRBaseServiceHelper("hbss_hrbusinessfield")).queryOne(ids[1]));
        }
        if (ids.length > 2) {
            this.getModel().setValue("bizsubarea", (new HRBaseServiceHelper("hric_bizsubarea")).queryOne(ids[2]));
        }
        // A new template starts with an empty field tree; it is filled only when an entity is
        // chosen.
        this.getModel().deleteEntryData("treeentryentity");
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The field tree is re-derived only when an entity is set and the form is editable and the
        // template is not system preset; in view mode or for preset templates the stored rows are
        // shown as saved.
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("entityobjscope");
        if (dynamicObject != null) {
            if (this.checkViewStatus() && !this.checkSysPresetStatus(this.getModel().getDataEntity())) {
                this.setTreeEntryEntity(dynamicObject, Boolean.valueOf(true));
            }

            // Dropdown items are not stored with the entity, so they are rebuilt on every bind
            // from the current tree rows.
            this.changeUniqueAndGroupFieldItems(this.getModel());
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (HRStringUtils.equals(status.name(), OperationStatus.EDIT.name()) || HRStringUtils.equals(status.name(), OperationStatus.VIEW.name())) {
            this.setLockField();
        }
        // Normalizing isvalidateexist and expanding the tree run after the optional merge above,
        // so they apply to whatever rows are finally bound.
        this.setValidateExist((DynamicObjectCollection)this.getModel().getDataEntity().get("treeentryentity"));
        this.setTreeEntryEntityStatus();
    }
    /**
     * Clears isvalidateexist on any row that is not both base data and imported, for example a
     * base-data row with isimport false; setDataChanged(false) afterwards keeps this normalization
     * from marking the form as modified.
     */
    private void setValidateExist(List<DynamicObject> dynamicObjectList) {
        for(int index = 0; index < dynamicObjectList.size(); ++index) {
            DynamicObject entryDyn = dynamicObjectList.get(index);
            boolean validateExist = (!entryDyn.getBoolean("isbasedata") || !entryDyn.getBoolean("isimport")) && entryDyn.getBoolean("isvalidateexist");
            if (validateExist) {
                entryDyn.set("isvalidateexist", false);
            }
        }

        this.getModel().setDataChanged(false);
    }
    /**
     * Calls lockField with false on the four header fields only when isUpdateBaseField returns
     * false for the chosen sub-area's id; the sub-area is read without a null check, so this path
     * expects it to be set.
     */
    private void setLockField() {
        DynamicObject subBizArea = (DynamicObject)this.getModel().getValue("bizsubarea");
        if (!InitPlanServiceHelper.isUpdateBaseField(subBizArea.getLong("id"))) {
            InitFormUtils.lockField(false, this.getControl("group"));
            InitFormUtils.lockField(false, this.getControl("bizsubarea"));
            InitFormUtils.lockField(false, this.getControl("entityobjscope"));
            InitFormUtils.lockField(false, this.getControl("intermediatetable"));
        }

    }

    /**
     * True for every status except VIEW, i.e. when the form may be edited.
     */
    private Boolean checkViewStatus() {
        return !OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus());
    }
    private Boolean checkSysPresetStatus(DynamicObject dynamicObject) {
        return dynamicObject.getBoolean("issyspreset");
    }
    /**
     * Dispatches by the property that opened the F7; a null event or property gives a null name
     * and neither filter is applied.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String sourceName = (String)Optional.ofNullable(beforeF7SelectEvent).map(BeforeF7SelectEvent::getProperty).map(IMetadata::getName).orElse((String)null);
        if (HRStringUtils.equals(sourceName, "bizsubarea")) {
            filterBizSubArea(beforeF7SelectEvent, this.getModel());
        }

        if (HRStringUtils.equals(sourceName, "entityobjscope")) {
            this.filterAppScope(beforeF7SelectEvent);
        }

    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseDataEdit1 = (BasedataEdit)this.getView().getControl("bizsubarea");
        baseDataEdit1.addBeforeF7SelectListener(this);
        BasedataEdit baseDataEdit2 = (BasedataEdit)this.getView().getControl("entityobjscope");
        baseDataEdit2.addBeforeF7SelectListener(this);
        // Item clicks on the advcontoolbarap toolbar reach beforeItemClick, which guards the entry
        // move buttons.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only entryup and entrydown are checked; other toolbar items pass through unchanged.
        switch (evt.getItemKey()) {
            case "entryup":
            case "entrydown":
                this.checkMove(evt);
            default:
        }
    }


    /**
     * Cancels the move, with a tip, when isDownIdOrPidRow reports that an id or pid row would be
     * displaced; otherwise the move goes ahead.
     */
    private void checkMove(BeforeItemClickEvent evt) {
        Boolean isDownIdOrPidRow = this.isDownIdOrPidRow(evt);
        if (isDownIdOrPidRow) {
            this.getView().showTipNotification(this.RES_REMOVE_ERROR);
        }

        evt.setCancel(isDownIdOrPidRow);
    }

    /**
     * For each selected row from index 1 on, checks the row that the move would swap with the
     * selection: the row above for entryup, the selected row itself for entrydown. Selecting row 3
     * and moving up checks row 2; if its entitynumber is id or ends in .id or .pid, the move is
     * refused. Row 0 is skipped, since it cannot move up.
     */
    private Boolean isDownIdOrPidRow(BeforeItemClickEvent evt) {
        IDataModel model = this.getModel();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowsIndex = proxy.getEntryState("treeentryentity").getSelectedRows();
        for (int index : rowsIndex) {
            if (index < 1) {
                continue;
            }

            if ("entryup".equals(evt.getItemKey())) {
                --index;
            }

            String entityNumber = (String)model.getValue("entitynumber", index);
            if ("id".equals(entityNumber) || entityNumber.endsWith(".id") || entityNumber.endsWith(".pid")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Restricts the sub-area list to the chosen group; without a group id no filter is set and all
     * sub-areas are listed. Static so it can be called with any model.
     */
    public static void filterBizSubArea(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel model) {
        Object id = Optional.ofNullable(model).map(IDataModel::getDataEntity).map((it) -> {
            return it.getDynamicObject("group");
        }).map((it) -> {
            return it.get("id");
        }).orElse(null);
        if (ObjectUtils.isNotEmpty(id)) {
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("group", "=", id));
        }

    }

    /**
     * Collects the app ids from the chosen sub-area's appscope collection into a set, so
     * duplicates collapse, and hands them to the entity list as a JSON custom parameter bizappids.
     * With no sub-area or no app scope an empty set is passed.
     */
    private void filterAppScope(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object id = Optional.ofNullable(this.getModel()).map(IDataModel::getDataEntity).map((it) -> {
            return it.getDynamicObject("bizsubarea");
        }).map((it) -> {
            return it.get("id");
        }).orElse(null);
        Set<String> appScopeSet = new HashSet();
        DynamicObject[] appScope = BizSubAreaServiceHelper.getAppScopeById(id);
        if (!HRArrayUtils.isEmpty(appScope)) {
            Arrays.stream(appScope).map((dyc) -> {
                return dyc.getDynamicObjectCollection("appscope");
            }).forEach((dyc) -> {
                dyc.forEach((dy) -> {
                    appScopeSet.add(dy.getString("fbasedataid_id"));
                });
            });
        }

        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.setCustomParam("bizappids", SerializationUtils.toJsonString(appScopeSet));
    }

    private void checkChildren(IDataModel model, IClientViewProxy proxy, String propertyName, boolean propertyValue, int row) {
        // Children are found by pid equal to this row's id and only among later rows, so the tree
        // entry must list each parent before its children.
        long entryId = (Long)model.getEntryRowEntity("treeentryentity", row).get("id");
        int count = model.getEntryRowCount("treeentryentity");
        for(int i = row + 1; i < count; ++i) {
            //条件1：存在子节点，并且目标属性发生变化
            if (entryId == (Long)model.getEntryRowEntity("treeentryentity", i).get("pid") && propertyValue != (Boolean)model.getValue(propertyName, i)) {
                //子节点穿透父节点属性，修改子节点对应属性->触发本方法处理其他相关性
                model.beginInit();
                model.setValue(propertyName, propertyValue, i);
                model.endInit();
                this.update(proxy, propertyName, propertyValue, i);
                if (!Boolean.TRUE.equals(model.getValue("isfield", i))) {
                    this.checkChildren(model, proxy, propertyName, propertyValue, i);
                }
            }
        }
    }

    private void checkParent(IDataModel model, IClientViewProxy proxy, String propertyName, boolean propertyValue, int row) {
        // Parents are searched only among earlier rows, matching the parent-before-child order
        // checkChildren relies on.
        long parentEntryId = (Long)model.getEntryRowEntity("treeentryentity", row).get("pid");
        for(int i = row - 1; i >= 0; --i) {
            //条件1：父节点存在，目标属性发生变化
            long entryId = (Long)model.getEntryRowEntity("treeentryentity", i).get("id");
            if (parentEntryId == entryId && propertyValue != (Boolean)model.getValue(propertyName, i)) {
                //同级数据相关性处理
                int totalCount = 0;
                int checkCount = 0;
                int count = model.getEntryRowCount("treeentryentity");
                boolean addProp = false;
                for(int j = i + 1; j < count; ++j) {
                    //统计子节点总数和目标属性为是的子节点数
                    if (entryId == (Long)model.getEntryRowEntity("treeentryentity", j).get("pid")) {
                        ++totalCount;
                        if (Boolean.TRUE.equals(model.getValue(propertyName, j))) {
                            ++checkCount;
                        }
                    }
                }
                //同级子节点修改为目标后，父节点属性才修改为目标属性
                addProp = totalCount > 0 && (propertyValue && checkCount == totalCount || !propertyValue && checkCount < totalCount);
                if (!addProp) {
                    return;
                }
                model.beginInit();
                model.setValue(propertyName, propertyValue, i);
                model.endInit();
                this.update(proxy, propertyName, propertyValue, i);
                // Recursion carries the same rule up to the grandparent, stopping at the first
                // level where the children do not agree.
                this.checkParent(model, proxy, propertyName, propertyValue, i);
            }
        }
    }

    /**
     * Sends a client action u that sets one cell of treeentryentity: r is the row, k the field
     * key, v the new boolean. Without a proxy only the model holds the change.
     */
    private void update(IClientViewProxy proxy, String propertyName, boolean propertyValue, int row) {
        if (proxy == null) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", "treeentryentity");
        Map<String, Object> state = new HashMap<>();
        state.put("r", row);
        state.put("v", propertyValue);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }

    /**
     * Applies the row's own linking first, then spreads the resulting flag down (only from
     * non-field rows) and finally up through the parents.
     */
    private void dealImportAndMustData(IDataModel model, IClientViewProxy proxy, String propertyName, int row) {
        if (HRStringUtils.equals("isimport", propertyName)) {
            //是否导入变化时联动是否校验存在和是否必录
            dealDataByIsImport(model, row);
        } else if (HRStringUtils.equals("ismustinput", propertyName)) {
            //是否必录变化时联动是否导入
            dealDataByMustInput(model, row);
        }

        //子节点属性判断
        boolean propertyValue = (Boolean)model.getValue(propertyName, row);
        if (!Boolean.TRUE.equals(model.getValue("isfield", row))) {
            this.checkChildren(model, proxy, propertyName, propertyValue, row);
        }

        //父节点属性判断
        this.checkParent(model, proxy, propertyName, propertyValue, row);
    }


    //是否必填被修改时对是否导入字段进行联动
    private void dealDataByMustInput(IDataModel model, int row) {
        // Ticking must-input on a row that is not imported also ticks isimport, since a required
        // column has to be imported.
        if ((Boolean)model.getValue("ismustinput", row) && !(Boolean)model.getValue("isimport", row)) {
            model.setValue("isimport", true, row);
        }

    }
    //是否导入被修改时对是否必填字段进行联动
    private void dealDataByIsImport(IDataModel model, int row) {
        // For base-data rows isvalidateexist follows isimport exactly; for any row, unticking
        // isimport also unticks ismustinput.
        boolean isImport = (Boolean)model.getValue("isimport", row);
        if ((Boolean)model.getValue("isbasedata", row)) {
            model.setValue("isvalidateexist", isImport, row);
        }

        if (!isImport) {
            model.setValue("ismustinput", false, row);
        }

    }

    private void choseProperties(PropertyChangedArgs e, IDataModel model) {
        // A cleared entity empties the tree; otherwise the tree is rebuilt from the new entity and
        // refreshed on the client.
        DynamicObject bizObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if (bizObj != null) {
            this.setTreeEntryEntity(bizObj);
            this.setTreeEntryEntityStatus();
        } else {
            model.deleteEntryData("treeentryentity");
        }

    }
    /**
     * Pushes the rebuilt entry to the client and expands all tree nodes.
     */
    private void setTreeEntryEntityStatus() {
        this.getView().updateView("treeentryentity");
        TreeEntryGrid grid = (TreeEntryGrid)this.getControl("treeentryentity");
        grid.setCollapse(false);
    }
    private void setTreeEntryEntity(DynamicObject bizObj) {
        this.setTreeEntryEntity(bizObj, Boolean.valueOf(false));
    }
    /**
     * Builds the field rows for the entity identified by its number property. With bindFlag false
     * the entry is simply replaced. With bindFlag true the stored rows are kept unless
     * checkChanged finds a difference; then the user's settings are copied onto the new rows by
     * numberalias, the entry is set to the collection from resetOrder, and a message suggests
     * saving again.
     */
    private void setTreeEntryEntity(DynamicObject bizObj, Boolean bindFlag) {
        String entityId = bizObj.getString(((BasedataEntityType)bizObj.getDataEntityType()).getNumberProperty());
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        InitTemplateServiceHelper initTemplateServiceHelper = new InitTemplateServiceHelper(new ArrayList(), dynamicObjectType, "hric_initinducttp", "t_hric_initimporttpentry");
        initTemplateServiceHelper.buildBillTreeFieldsExt(entityId, null);
        // Newly built rows are normalized the same way as bound rows before they are compared or
        // stored.
        this.setValidateExist(initTemplateServiceHelper.getDynamicObjectList());
        if (bindFlag) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
            if (this.checkChanged(dynamicObjectCollection, initTemplateServiceHelper.getDynamicObjectList(), dynamicObjectType)) {
                this.setPropertyValueByOldTemplate(dynamicObjectCollection, initTemplateServiceHelper.getDynamicObjectList());
                initTemplateServiceHelper.buildPlateFormMap(initTemplateServiceHelper.getDynamicObjectList());
                this.getModel().getDataEntity(true).set("treeentryentity", new DynamicObjectCollection(dynamicObjectType, this.getModel().getDataEntity(), initTemplateServiceHelper.resetOrder(dynamicObjectCollection)));
                this.getView().showMessage(ResManager.loadKDString("当前关联实体对象已被修改，建议再次保存", "InitTemplateEditPlugin_2", "hrmp-hric-formplugin"));
            }
        } else {
            this.getModel().getDataEntity(true).set("treeentryentity", new DynamicObjectCollection(dynamicObjectType, this.getModel().getDataEntity(), initTemplateServiceHelper.getDynamicObjectList()));
        }

    }

    private void setPropertyValueByOldTemplate(DynamicObjectCollection oldDynamicObjectCollection, List<DynamicObject> newDynamicList) {
        // Old non-head rows are keyed by numberalias; Collectors.toMap throws on a duplicate key,
        // so numberalias must be unique among those rows. Head rows are left out, so their
        // settings are never carried over.
        Map<String, DynamicObject> oldDynMap = (Map)oldDynamicObjectCollection.stream().filter((dyc) -> {
            return !dyc.getBoolean("istablehead");
        }).collect(Collectors.toMap((dyc) -> {
            return dyc.getString("numberalias");
        }, (dyc) -> {
            return dyc;
        }));
        newDynamicList.forEach((dyc) -> {
            // For each new row with an old match, isimport, ismustinput and entitydescription are
            // copied; importprop and isvalidateexist are copied only when both old and new rows
            // are base data.
            if (oldDynMap.containsKey(dyc.getString("numberalias"))) {
                DynamicObject oldEntryDyn = (DynamicObject)oldDynMap.get(dyc.getString("numberalias"));
                HricDynamicObjectUtils.copy(oldEntryDyn, dyc, Sets.newHashSet(new String[]{"isimport", "ismustinput", "entitydescription"}));
                if (dyc.getBoolean("isbasedata") && oldEntryDyn.getBoolean("isbasedata")) {
                    dyc.set("importprop", oldEntryDyn.getString("importprop"));
                    dyc.set("isvalidateexist", oldEntryDyn.getString("isvalidateexist"));
                }
            }

        });
    }
    /**
     * A different row count is enough to report a change and is logged with both sizes; with equal
     * counts the field-level check decides.
     */
    private Boolean checkChanged(DynamicObjectCollection dynamicObjectCollection, List<DynamicObject> newDynamicObjectCollection, DynamicObjectType dynamicObjectType) {
        if (dynamicObjectCollection.size() != newDynamicObjectCollection.size()) {
            log.error("init importtemplate data change size: old ImportTemplate Size:{}, new Importtemplate Size:{}", dynamicObjectCollection.size(), newDynamicObjectCollection.size());
        }

        return dynamicObjectCollection.size() != newDynamicObjectCollection.size() || this.checkFieldChanged(dynamicObjectCollection, newDynamicObjectCollection, dynamicObjectType);
    }

    /**
     * Old rows put their entitynumber as true and new rows overwrite theirs with false, so only
     * numbers present in the old rows but missing from the new stay true. With old {a, b} and new
     * {a, c} the map is a=false, b=true, c=false: a change is reported and b is logged.
     */
    private Boolean checkFieldChanged(DynamicObjectCollection dynamicObjectCollection, List<DynamicObject> newDynamicObjectCollection, DynamicObjectType dynamicObjectType) {
        HashMap<String, Boolean> map = new HashMap();
        dynamicObjectCollection.forEach((dyc) -> {
            this.setDynamicObject(map, dyc, Boolean.valueOf(true));
        });
        newDynamicObjectCollection.forEach((dyc) -> {
            this.setDynamicObject(map, dyc, Boolean.valueOf(false));
        });
        if (map.entrySet().stream().anyMatch(Map.Entry::getValue)) {
            log.error("init importtemplate different field value:{}", map.entrySet().stream().filter((entry) -> {
                return (Boolean)entry.getValue();
            }).map((entry) -> {
                return (String)entry.getKey();
            }).collect(Collectors.joining(",")));
        }

        return map.entrySet().stream().anyMatch(Map.Entry::getValue);
    }
    private void setDynamicObject(Map<String, Boolean> map, DynamicObject dyc, Boolean flag) {
        String key = dyc.getString("entitynumber");
        map.put(key, flag);
    }

    /**
     * Both dropdowns come from the current tree rows, so this must run after any change to the
     * rows or their flags.
     */
    private void changeUniqueAndGroupFieldItems(IDataModel model) {
        this.changeUniqueStringItems(model);
        this.changeGroupFieldItems(model);
    }

    //改变唯一性检查的备选数据
    private void changeUniqueStringItems(IDataModel model) {
        // Unique-check candidates are the imported rows.
        List<ComboItem> comboItems = this.getComboItems(model, "isimport");
        ComboEdit groupFieldEdit = (ComboEdit)this.getControl("uniquestring");
        groupFieldEdit.setComboItems(comboItems);
    }
    //改变组内互斥字段的备选数据
    private void changeGroupFieldItems(IDataModel model) {
        ComboEdit groupFieldEdit = (ComboEdit)this.getControl("groupfield");
        // Group-mutex candidates are the must-input rows.
        List<ComboItem> groupFieldItems = this.getComboItems(model, "ismustinput");
        groupFieldEdit.setComboItems(groupFieldItems);
        String groupFieldValue = Optional.ofNullable((String)model.getValue("groupfield")).orElse("");
        Set<String> groupFieldSet = (Set)groupFieldItems.stream().map((item) -> {
            return item.getValue();
        }).collect(Collectors.toSet());
        // Keeps only the chosen values that are still offered, so a field that lost must-input
        // drops out. With value a,b and items {a} the result is a; an empty value stays empty.
        groupFieldValue = Arrays.stream(groupFieldValue.split(",")).filter((s) -> {
            return groupFieldSet.contains(s);
        }).collect(Collectors.joining(","));
        model.setValue("groupfield", groupFieldValue);
    }
    //按指定勾选属性生成下拉备选项
    private List<ComboItem> getComboItems(IDataModel model, String isImportOrIsMustInput) {
        DynamicObjectCollection dyc = model.getEntryEntity("treeentryentity");
        List<ComboItem> comboItems = new ArrayList();
        String prefixName = "";

        // Walks the rows in tree order; each head row other than the bill head sets the caption
        // prefix for the rows after it, and each flagged non-head row becomes an item captioned
        // prefix.entityname with numberalias as its value. Rows before any entry head get an empty
        // prefix, giving a caption such as .Name.
        for (DynamicObject ob : dyc) {
            if (this.checkIsImportOrIsMustInput(ob, isImportOrIsMustInput)) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(prefixName + "." + ob.get("entityname")));
                comboItem.setValue(ob.getString("numberalias"));
                comboItems.add(comboItem);
            } else if (this.getScopePrefix(ob)) {
                prefixName = Optional.ofNullable((String)ob.get("entityname")).orElse("");
            }
        }

        return comboItems;
    }
    /**
     * Derives the table name from the entity number: one leading segment up to the first
     * underscore is dropped, and a second one too when the ISV id is not the platform's own. For
     * abc_def_ghi this gives def_ghi or ghi, then hric_0def_ghi or hric_0ghi, cut to 25
     * characters. A number without an underscore is kept whole, since indexOf returns -1.
     */
    private void changeTableName(IDataModel model) {
        if (model.getValue("entityobjscope") != null) {
            DynamicObject obj = this.getModel().getDataEntity().getDynamicObject("entityobjscope");
            String tableName = Optional.ofNullable(obj.get("number")).orElse("").toString();
            if (!HRStringUtils.isEmpty(tableName)) {
                if (!"kingdee".equals(ISVService.getISVInfo().getId())) {
                    tableName=tableName.substring(tableName.indexOf('_') + 1);
                }
                tableName=tableName.substring(tableName.indexOf('_') + 1);
            }
            tableName="hric_0" + tableName;
            this.getModel().setValue("intermediatetable", tableName.length()>this.TABLE_NAME_MAX_LENGTH?tableName.substring(0,this.TABLE_NAME_MAX_LENGTH):tableName);
        } else {
            this.getModel().setValue("intermediatetable", null);
        }

    }
    /**
     * Head rows are never candidates, whatever their flags.
     */
    private Boolean checkIsImportOrIsMustInput(DynamicObject object, String isImportOrIsMustInput) {
        return (Boolean)object.get(isImportOrIsMustInput) && !(Boolean)object.get("istablehead");
    }

    /**
     * True only for head rows other than the bill head, i.e. the rows that start an entry section.
     */
    private Boolean getScopePrefix(DynamicObject object) {
        return (Boolean)object.get("istablehead") && !this.RES_BILLHEAD_NAME.equals(object.get("entityname"));
    }

    /**
     * When isimport is false, the row's numberalias is removed from uniquestring. The result keeps
     * a trailing comma, or becomes null when empty: a,b, with a removed gives b,.
     */
    private void changeUniqueString(IDataModel model, int row) {
        if (!(Boolean)model.getValue("isimport")) {
            String uniqueString = Optional.ofNullable((String)model.getValue("uniquestring")).orElse("");
            uniqueString = Arrays.stream(uniqueString.split(",")).filter((s) -> {
                return !s.equals(model.getValue("numberalias", row));
            }).collect(Collectors.joining(","));
            model.setValue("uniquestring", HRStringUtils.isEmpty(uniqueString) ? null : uniqueString + ",");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        this.getModel();
        if (HRStringUtils.equals(evt.getOperateKey(), "save")) {
            // A missing operation result is treated as a failed save, so no job is started.
            boolean isOpSuccess = (Boolean)Optional.ofNullable(evt.getOperationResult()).map((it) -> {
                return it.isSuccess();
            }).orElseGet(() -> {
                return false;
            });
            if (isOpSuccess) {
                Save save = (Save)evt.getSource();
                // The save operation leaves the async task id in its option variable asynctaskid,
                // and the job is started only once the save has succeeded.
                Long asyncTaskId = ConvertUtils.toLong(save.getOption().getVariableValue("asynctaskid"));
                AsyncTaskServiceHelper.startJob(asyncTaskId);
            }
            return;
        }
    }
    //打开中间表生成日志
    private void openMidTableGenLog() {
        // An id of 0 means the template has not been saved yet, so there is no log to show.
        if (Objects.equals(this.getModel().getValue("id"), 0L)) {
            this.getView().showErrorNotification(this.RES_SAVE_TEMP_FIRST);
        } else {
            // Opens a modal 900 by 620 list of hric_asynctask_midlayout records for this
            // template's intermediate table, also passing the template id and table name as custom
            // parameters.
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId(FormMetadataCache.getListFormConfig("hric_asynctask_midlayout").getF7ListFormId());
            lsp.setBillFormId("hric_asynctask_midlayout");
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(this.getCusFilter());
            lsp.setListFilterParameter(listFilterParameter);
            lsp.getCustomParams().put("templateId", this.getModel().getValue("id"));
            lsp.getCustomParams().put("midTableNumber", this.getModel().getValue("intermediatetable"));
            StyleCss css = new StyleCss();
            css.setWidth("900px");
            css.setHeight("620px");
            lsp.getOpenStyle().setInlineStyleCss(css);
            lsp.getOpenStyle().setClientShowType(ShowType.Modal);
            this.getView().showForm(lsp);
        }
    }
    private QFilter getCusFilter() {
        // Matches log records by objnumber equal to the current intermediatetable value, so the
        // list follows the table name now on the form.
        QFilter qFilter = new QFilter("objnumber", "=", this.getModel().getValue("intermediatetable"));
        return qFilter;
    }
}
