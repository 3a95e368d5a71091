/*
 * Drives the edit form of an initialization plan. It keeps three things in step: the header
 * fields, the sub-plan entry (entryentity) and the implementation-item entry (itementryentity).
 * Form lifecycle events (bind, create, load, close) choose which panel is shown according to the
 * config mode and fill the entries. Field changes rebuild the entries and check dates. Operation
 * hooks turn "prestartup" into an ordered chain of save, validation and startup. The page cache
 * carries the last accepted config mode between propertyChanged, changePanel and confirmCallBack,
 * so a cancelled mode switch can be reverted.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.DirtyManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.formplugin.web.plan.InitPlanFrontImplHandle;
import kd.hrmp.hric.formplugin.web.util.InitPlanFormUtils;

/**
 * 初始化方案-编辑页面
 *
 */
public class InitPlanEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, IDataModelListener {

    /**
     * Page-cache key for the last accepted config mode. It is written in afterBindData,
     * changePanel and confirmCallBack, compared against the model value to decide whether a switch
     * needs confirmation, read back on cancel to restore the field, and removed in beforeClosed.
     */
    private static final String PAGE_CACHE_CONFIGMODE = "pageCacheConfigMode";
    /**
     * Used both as the operation key for starting the plan and as the callback id of its
     * confirmation dialog.
     */
    private static final String STARTUP = "startup";

    /**
     * Localized connective placed between two field display names through "%s%s%s". For example,
     * the start name, then this text, then the end name forms one error message; LESSTHAN is used
     * the same way.
     */
    private String GREATERTHAN = ResManager.loadKDString("不能大于", "InitPlanEditPlugin_0", "hrmp-hric-formplugin");
    private String LESSTHAN = ResManager.loadKDString("不能小于", "InitPlanEditPlugin_1", "hrmp-hric-formplugin");
    //启动是否是保存操作
    private boolean isStartUpSave = false;
    //当前改变的行索引
    private int changeRowIndex = 0;
    //用于保存各个字段变化的集合
    private Set<String> fieldSet = Sets.newHashSet();

    /**
     * Base-data fields whose F7 list is opened under the "hric" app with permission checking
     * turned on.
     */
    private static final Set<String> PERSON_SET = ImmutableSet.of("planperson", "executeperson", "verifyperson", "entryplanperson");

    /**
     * Toolbar and entry buttons hidden once startup succeeds, after which the form is also
     * switched to view status.
     */
    private static final String[] PLAN_BTN = {"bar_save", "prestartup", "addentry",
            "delentry", "addimplitementry", "skip", "cancelskip", "batchassignexcute", "batchopenverify", "batchchangeperson"};

    /** 非协作模式下隐藏的按钮 */
    private static final List<String> HIDE_BTN_LIST = ImmutableList.of("batchassignverify", "batchopenverify", "batchcloseverify");

    /**
     * Supplies the boolean parameter that decides whether collaboration mode is on; when it is
     * off, the buttons in HIDE_BTN_LIST are handled through InitPlanFormUtils.
     */
    ICooperativeDomainService iSystemParamDomainService =
            ServiceFactory.getService(ICooperativeDomainService.class);

    /**
     * In ADDNEW status with an "id" parameter and no copy flag, the form reopens the existing
     * record for editing in place of creating a new one. A copy request, or a request without an
     * id, falls through to normal new-record creation.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //协作模式处理
        handleCollaborationMode();
        if (HRStringUtils.equals(status.name(), OperationStatus.ADDNEW.name())) {
            //带id的非复制新增跳转到编辑页面
            Object id = this.getView().getFormShowParameter().getCustomParam("id");
            // A missing "iscopy" parameter counts as false.
            boolean iscopy = Optional.ofNullable((Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy")).orElse(false);
            if (null == id || iscopy) {
                return;
            }
            // The id may arrive as a String (parsed, so "1001" gives 1001L) or as a boxed number,
            // which is cast to a primitive long.
            long pkId = this.getView().getFormShowParameter().getCustomParam("id") instanceof String
                    ? Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("id"))
                    : (long) this.getView().getFormShowParameter().getCustomParam("id");
            showPlanEdit(pkId);
        }
    }

    /**
     * 跳转到编辑页面
     *
     * @param pkId
     */
    private void showPlanEdit(long pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        // InCurrentForm replaces this page with the edit page for the same form id, so the add-new
        // view is not kept.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setPkId(pkId);
        showParameter.setFormId("hric_initplan");
        this.getView().showForm(showParameter);
    }

    /**
     * 绑定数据后事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Records the config mode as it was bound, so that later changes in propertyChanged can be
        // compared against it.
        getView().getPageCache().put(PAGE_CACHE_CONFIGMODE, (String) getModel().getValue("configmode"));
        // 控制面板显示
        ctrlPanel();
        // 业务子领域锁控制
        setLock();

        // An id of 0 marks an unsaved record, and no mutex is requested for it.
        Long pkId = (Long) getModel().getValue("id");
        if (pkId != 0) {
            StringBuilder errMsg = new StringBuilder();
            // Requests the "refresh" mutex for this plan. If another holder has it, errMsg
            // receives the reason, which is shown, and saving and pre-startup are disabled so that
            // two editors cannot both write.
            boolean mutex = MutexHelper.require(getView(), "hric_initplan", pkId, "refresh", true, errMsg);
            if (!mutex) {
                getView().showErrorNotification(errMsg.toString());
                getView().setEnable(Boolean.FALSE, "bar_save", "prestartup");
            }
        }

    }

    /**
     * 协作模式处理
     *
     */
    private void handleCollaborationMode() {
        // When the parameter is false, InitPlanFormUtils receives HIDE_BTN_LIST for
        // non-collaboration handling.
        boolean collaborationMode = iSystemParamDomainService.getParameterBoolean();
        if (!collaborationMode) {
            InitPlanFormUtils.handleCollaborationMode(this.getView(), HIDE_BTN_LIST);
        }
    }

    /**
     * 清空实施项分录，复制时手动复制实施项
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The item entry is cleared first, so that a new record starts empty; copyInit then
        // rebuilds it only when copying.
        getModel().deleteEntryData("itementryentity");
        copyInit();
    }

    private void copyInit() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Same copy flag check as in beforeBindData; without it, the method leaves the fresh
        // record untouched.
        Boolean iscopy = Optional.ofNullable((Boolean) customParams.get("iscopy")).orElse(Boolean.FALSE);
        if (!iscopy) {
            return;
        }
        // On the copy path the id is read as a String, and an empty id ends the copy.
        String copyId = (String) customParams.get("id");
        if (HRStringUtils.isEmpty(copyId)) {
            return;
        }
        ((BillModel) this.getModel()).copy(copyId, true);
        DynamicObject dyc = getModel().getDataEntity();
        billHeadSetVal(dyc);
        // Mode "A" rebuilds sub-plan rows from the copied group and sub-area. The entry and header
        // number fields are then enabled only when no code rule exists for hric_initplan, so the
        // user can type a number by hand.
        if (HRStringUtils.equals("A", dyc.getString("configmode"))) {
            addEntity();
            if (CodeRuleServiceHelper.isExist("hric_initplan", getModel().getDataEntity(), null)) {
                lockEntryNumberField(false);
                lockNumberField(false);
            } else {
                lockEntryNumberField(true);
                lockNumberField(true);
            }
        } else if (AppConstants.CONFIG_MODE_LIST.contains(dyc.getString("configmode"))) {
            setItemEntryEntity(dyc);
        }
    }

    private void billHeadSetVal(DynamicObject dyc) {
        // getCodeRule may return null, a placeholder text or a real generated number, depending on
        // the code-rule settings.
        getModel().setValue("number", getCodeRule());
        getModel().setValue("planstatus", "A");
        getModel().setValue("structnumber", null);
        getModel().setValue("parent", null);
        //清空子计划分录
        getModel().deleteEntryData("entryentity");
    }

    private void setItemEntryEntity(DynamicObject dyc) {
        DynamicObjectCollection itemEntryCol = dyc.getDynamicObjectCollection("itementryentity");
        // Removes every row whose implitem is null or not enabled, using the iterator so the
        // collection can change during the loop. For example, rows [enabled, disabled, null] leave
        // only the first row, which is then written back to the entry.
        if (!CollectionUtils.isEmpty(itemEntryCol)) {
            Iterator<DynamicObject> iter = itemEntryCol.iterator();
            while (iter.hasNext()) {
                DynamicObject implItem = iter.next().getDynamicObject("implitem");
                if (implItem != null && implItem.getBoolean("enable")) {
                    continue;
                }
                iter.remove();
            }
            getModel().setValue("itementryentity", itemEntryCol);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject dyc = getModel().getDataEntity();
        String configMode = dyc.getString("configmode");
        if (HRStringUtils.equals(configMode, "A")) {
            loadEntity(dyc, true);
            if (CodeRuleServiceHelper.isExist("hric_initplan", getModel().getDataEntity(), null)) {
                lockEntryNumberField(false);
            } else {
                lockEntryNumberField(true);
            }
        }
        new DirtyManager((AbstractFormDataModel) getModel()).clearDirty();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getPageCache().remove(PAGE_CACHE_CONFIGMODE);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 初始化加载分录
     *
     * @param dyc
     */
    private void loadEntity(DynamicObject dyc, boolean isLoadId) {
        // Each child plan from the service becomes one entryentity row. The values must follow the
        // column order of getTableValueSetter: id, entrynumber, entryname, entrygroup,
        // entrybizsubarea, entrystartdate, entryenddate, entryplanperson, entrydatarange. With
        // isLoadId false the stored id and number are replaced by null and a fresh code from
        // getCodeRule.
        DynamicObject[] sonPlans = InitPlanServiceHelper.getInitPlansById(dyc.getLong("id"));
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter vs = getTableValueSetter();
        Arrays.stream(sonPlans).forEach(son -> {
            DynamicObject personObj = son.getDynamicObject("planperson");
            // A missing plan person becomes null, not a call on a null object.
            vs.addRow(new Object[]{
                    isLoadId ? son.getLong("id") : null,
                    isLoadId ? son.getString("number") : getCodeRule(),
                    son.getLocaleString("name"),
                    son.getDynamicObjectCollection("group"),
                    son.getDynamicObjectCollection("bizsubarea"),
                    son.getDate("startdate"),
                    son.getDate("enddate"),
                    ObjectUtils.isEmpty(personObj) ? null : personObj.getLong("id"),
                    son.getLocaleString("datarange")
            });
        });
        // Creates all rows in one batch. Existing rows are not removed here, which is why
        // afterSaveReLoadEntity deletes them first.
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 具体哪块面板显示隐藏由此函数操作.两个面板控制显示隐藏。
     * 如果层次为5，配置方式固定为B且不可编辑。
     * 否则配置方式为A时显示方案配置面板，其余显示实施项配置面板。
     */
    private void ctrlPanel() {
        DynamicObject dyc = getModel().getDataEntity();
        if (ObjectUtils.isEmpty(dyc)) {
            return;
        }
        // Layer 5 forces mode "B" and fills the item entry if it is empty. It locks the mode combo
        // for row 0, shows the item panel and deletes any sub-plan rows. setDataChanged(false)
        // then keeps these forced edits from marking the form as changed.
        if (dyc.getInt("layer") == 5) {
            getModel().setValue("configmode", "B");
            if (CollectionUtils.isEmpty(getModel().getEntryEntity("itementryentity"))) {
                InitPlanFormUtils.autoGenerateItemEntry(getModel(), getView(), false, getIndustry());
            }
            ComboEdit comboEdit = this.getControl("configmode");
            comboEdit.setEnable("configmode", false, 0);
            implItemPanelShow();
            // entryentity内容置空
            getModel().deleteEntryData("entryentity");
            getModel().setDataChanged(false);
        } else {
            // Below layer 5, mode "A" shows the plan panel and every other value, including an
            // empty one, shows the item panel.
            String configMode = dyc.getString("configmode");
            if (HRStringUtils.equals(configMode, "A")) {
                planPanelShow();
            } else {
                implItemPanelShow();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Resolves to null when the event or its property is absent. Then no branch matches and
        // the F7 list is left unchanged.
        String fieldName = Optional.ofNullable(evt).map(BeforeF7SelectEvent::getProperty).map(IMetadata::getName).orElse(null);
        if (PERSON_SET.contains(fieldName)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setAppId("hric");
            listShowParameter.setHasRight(true);
        }
        if (HRStringUtils.equals(fieldName, "bizsubarea")) {
            // Limits the header sub-area list to sub-areas whose group is one of the header's
            // selected groups. Element 1 of each multi-select row is read as the referenced
            // record, and its id is collected.
            DynamicObjectCollection dyc = (DynamicObjectCollection) getModel().getValue("group");
            HashSet<Long> ids = new HashSet<>();
            dyc.stream().map(gro -> gro.get(1)).map(gro -> (DynamicObject) gro).forEach(gro -> ids.add((Long) gro.get("id")));
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("group", "in", ids));
        } else if (HRStringUtils.equals(fieldName, "entrygroup")) {
            entityF7Filter(evt, "group");
        } else if (HRStringUtils.equals(fieldName, "entrybizsubarea")) {
            entityF7Filter(evt, "entrygroup");
        } else if (HRStringUtils.equals(fieldName, "executeperson") || HRStringUtils.equals(fieldName, "verifyperson")
                || HRStringUtils.equals(fieldName, "entryplanperson")) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(false);
        } else {
            // The source-system list is ordered by its index field.
            if (HRStringUtils.equals(fieldName, "sourcesystem")) {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setOrderBy("index");
            }
        }
    }

    private void entityF7Filter(BeforeF7SelectEvent evt, String field) {
        DynamicObjectCollection dyc = (DynamicObjectCollection) getModel().getValue(field);
        HashSet<Long> ids = new HashSet<>();
        HashSet<Long> subAreaIds = new HashSet<>();
        if (HRStringUtils.equals(field, "group")) {
            // When the header has no groups, the F7 is cancelled with a tip. The filter below is
            // still set on the cancelled event.
            showMsg(evt, field, dyc);
            dyc.stream().map(gro -> gro.get(1)).map(gro -> (DynamicObject) gro).forEach(gro -> ids.add((Long) gro.get("id")));
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        } else {
            // The row's entry groups are read without a row index. Sub-areas are limited to those
            // in the header, minus the ones already used by other rows, and to those belonging to
            // the row's entry groups.
            DynamicObjectCollection docs = (DynamicObjectCollection) getModel().getValue("bizsubarea");
            docs.stream().map(doc -> doc.get(1)).map(doc -> (DynamicObject) doc).forEach(doc -> subAreaIds.add((Long) doc.get("id")));
            dyc.stream().map(gro -> gro.get(1)).map(gro -> (DynamicObject) gro).forEach(gro -> ids.add((Long) gro.get("id")));
            entrySubAreaFilter(subAreaIds);
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("group", "in", ids).and(new QFilter("id", "in", subAreaIds)));
        }
    }

    /**
     * 分录业务子领域过滤
     *
     * @param subAreaIds
     */
    private void entrySubAreaFilter(HashSet<Long> subAreaIds) {
        // Removes from subAreaIds every sub-area chosen on any row other than the focused one, so
        // one sub-area is not offered on two rows. For example, header {1,2,3}, row 0 holding {1}
        // and focus on row 1 leave {2,3}.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        EntryGrid grid = getControl("entryentity");
        // The focused row is the one whose F7 is opening, so its own choices stay selectable.
        int focusRow = grid.getEntryState().getFocusRow();
        HashSet<Long> entrySelectedIds = new HashSet<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            // 跳过当前焦点行，只收集其它行已选的业务子领域
            if (i == focusRow) {
                continue;
            }
            DynamicObjectCollection dys = entryEntity.get(i).getDynamicObjectCollection("entrybizsubarea");
            dys.stream().map(doc -> doc.get(1)).map(doc -> (DynamicObject) doc)
                    .forEach(doc -> entrySelectedIds.add((Long) doc.get("id")));
        }
        entrySelectedIds.forEach(id -> {
            if (subAreaIds.contains(id)) {
                subAreaIds.remove(id);
            }
        });
    }

    /**
     * 弹消息
     *
     * @param evt
     * @param field
     * @param dyc
     */
    private void showMsg(BeforeF7SelectEvent evt, String field, DynamicObjectCollection dyc) {
        // Cancels the F7 and names the missing header field in a tip when the given collection is
        // empty.
        if (CollectionUtils.isEmpty(dyc)) {
            getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("请填写单据头信息：%s"
                    , "InitPlanEditPlugin_3", "hrmp-hric-formplugin"), getModel().getProperty(field).getDisplayName()));
            evt.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set entry is used; later code reuses this index for entry fields.
        changeRowIndex = e.getChangeSet()[0].getRowIndex();
        String changeFieldName = Optional.ofNullable(e).map(PropertyChangedArgs::getProperty).map(IMetadata::getName).orElse("");
        //过滤字段变化的处理方式:哪个字段的哪一行值改变，就往set里面添加相关字段名即索引，如果已经有存在添加的数据，直接返回不处理。
        if (fieldSet.contains(changeFieldName + changeRowIndex)) {
            return;
        }
        fieldSet.add(changeFieldName + changeRowIndex);

        switch (changeFieldName) {
            case "configmode":
                // 层次为5时配置方式不允许切换
                if ((int) getModel().getValue("layer") == 5) {
                    return;
                }
                changePanel();
                break;
            case "group":
                // 业务子领域锁控制并清空业务子领域
                setLock();
                getModel().setValue("bizsubarea", null);
                break;
            // With a config mode set, mode "A" rebuilds sub-plan rows. The item entry is then
            // regenerated with the expand flag false for "B" and true for any other mode,
            // including "A".
            case "bizsubarea":
            case "industrytype":
                Object configMode = getModel().getValue("configmode");
                if (ObjectUtils.isEmpty(configMode)) {
                    return;
                }

                if (HRStringUtils.equals(configMode.toString(), "A")) {
                    addEntity();
                }

                if (HRStringUtils.equals(configMode.toString(), "B")) {
                    InitPlanFormUtils.autoGenerateItemEntry(getModel(), getView(), false, getIndustry());
                } else {
                    InitPlanFormUtils.autoGenerateItemEntry(getModel(), getView(), true, getIndustry());
                }
                break;
            case "startdate":
                //判断是单据头的开始时间是否满足条件(小于所有分录的开始时间)。
                billHeadDataCheck("startdate");
                break;
            case "enddate":
                //判断是单据头的结束时间是否满足条件(大于所有分录的结束时间)。
                billHeadDataCheck("enddate");
                break;
            case "entrystartdate":
                //判断分录的开始时间是否满足条件(大单据头的开始时间,小单据头的结束时间,小于本行的结束时间)
                checkDate("entrystartdate");
                break;
            case "entryenddate":
                //判断分录的结束时间是否满足条件(大于本行的开始时间,大于于单据头的开始时间,小单据头的结束时间)
                checkDate("entryenddate");
                break;
            case "entrygroup":
                // A new entry group invalidates that row's sub-areas, so they are cleared on the
                // same row.
                getModel().setValue("entrybizsubarea", null, changeRowIndex);
                break;
            default:
                return;
        }
    }

    /**
     * 切换面板
     */
    private void changePanel() {
        // If the new value equals the cached one there is nothing to switch. This covers going
        // back to the original mode before confirming anything.
        String configMode = (String) getModel().getValue("configmode");
        //解决在其它值切到跟当前cache值相同的一个值上，不需要做任何处理，不需要触发确认窗
        if (HRStringUtils.equals(configMode, getView().getPageCache().get(PAGE_CACHE_CONFIGMODE))) {
            return;
        }
        // A switch goes through without confirmation only when it would discard nothing. For "A",
        // the item entry must be empty; for "B" or "C", both entries must be empty. Each direct
        // switch updates the cache.
        if (HRStringUtils.equals(configMode, "A") &&
                ObjectUtils.isEmpty(getModel().getEntryEntity("itementryentity"))) {
            planPanelShow();
            addEntity();
            getView().getPageCache().put(PAGE_CACHE_CONFIGMODE, configMode);
        } else if (HRStringUtils.equals(configMode, "B") &&
                ObjectUtils.isEmpty(getModel().getEntryEntity("entryentity")) &&
                ObjectUtils.isEmpty(getModel().getEntryEntity("itementryentity"))) {
            implItemPanelShow();
            InitPlanFormUtils.autoGenerateItemEntry(getModel(), getView(), false, getIndustry());
            getView().getPageCache().put(PAGE_CACHE_CONFIGMODE, configMode);
        } else if (HRStringUtils.equals(configMode, "C") &&
                ObjectUtils.isEmpty(getModel().getEntryEntity("entryentity")) &&
                ObjectUtils.isEmpty(getModel().getEntryEntity("itementryentity"))) {
            implItemPanelShow();
            InitPlanFormUtils.autoGenerateItemEntry(getModel(), getView(), true, getIndustry());
            getView().getPageCache().put(PAGE_CACHE_CONFIGMODE, configMode);
        } else {
            // 其它情况：配置方式和缓存值不同时弹出确认框，在回调中处理切换
            if (!HRStringUtils.equals(configMode, getView().getPageCache().get(PAGE_CACHE_CONFIGMODE))) {
                openConfirmBox();
            }
        }
    }

    /**
     * 单据头日期校验
     *
     * @param field
     */
    private void billHeadDataCheck(String field) {
        // First checks that the header start is not after the header end; on failure the changed
        // header field (row 0) is cleared and no row is checked. Rows are then checked in one
        // direction only: a start change compares against each entry start, and an end change
        // against each entry end.
        Date startDate = getModel().getDataEntity().getDate("startdate");
        Date endDate = getModel().getDataEntity().getDate("enddate");
        String startName = getModel().getProperty("startdate").getDisplayName().toString();
        String endName = getModel().getProperty("enddate").getDisplayName().toString();

        if (dayAfter(startDate, endDate)) {
            showMsg(field, String.format(Locale.ROOT, "%s%s%s", startName, GREATERTHAN, endName), 0);
            return;
        }
        DynamicObjectCollection docs = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(docs)) {
            return;
        }
        if (HRStringUtils.equals(field, "startdate")) {
            for (DynamicObject doc : docs) {
                Date sonStartDate = doc.getDate("entrystartdate");
                String sonStartDateName = ((IDataEntityProperty) doc.getDataEntityType().getProperties().get("entrystartdate")).getDisplayName().toString();
                // For example, a header start of 10 Mar and an entry start of 5 Mar on any row
                // clears the header start and shows an error; rows without a start are skipped.
                if (sonStartDate != null && dayAfter(startDate, sonStartDate)) {
                    showMsg(field, String.format(Locale.ROOT, "%s%s%s", startName, GREATERTHAN, sonStartDateName), 0);
                }
            }
        } else {
            for (DynamicObject doc : docs) {
                Date sonEndDate = doc.getDate("entryenddate");
                String sonEndDateName = ((IDataEntityProperty) doc.getDataEntityType().getProperties().get("entryenddate")).getDisplayName().toString();
                // An entry end later than the header end clears the header end.
                if (sonEndDate != null && dayAfter(sonEndDate, endDate)) {
                    showMsg(field, String.format(Locale.ROOT, "%s%s%s", endName, LESSTHAN, sonEndDateName), 0);
                }
            }
        }
    }


    /**
     * 校验时间大小
     */
    private void checkDate(String sonField) {
        // Runs five independent checks on the changed row against the header range and its own
        // range. Each failing check clears the edited field on that row and shows an error, so
        // more than one message can appear. For example, header 1–31 Mar and entry start 5 Apr
        // fail the second check.
        Date startDate = getModel().getDataEntity().getDate("startdate");
        Date endDate = getModel().getDataEntity().getDate("enddate");
        DynamicObject currentRowEntity = getModel().getEntryRowEntity("entryentity", changeRowIndex);
        Date sonStartDate = currentRowEntity.getDate("entrystartdate");
        Date sonEndDate = currentRowEntity.getDate("entryenddate");
        String startName = getModel().getProperty("startdate").getDisplayName().toString();
        String endName = getModel().getProperty("enddate").getDisplayName().toString();
        String sonFieldName = ((IDataEntityProperty) currentRowEntity.getDataEntityType().getProperties().get(sonField)).getDisplayName().toString();
        String sonStartName = ((IDataEntityProperty) currentRowEntity.getDataEntityType().getProperties().get("entrystartdate")).getDisplayName().toString();
        String sonEndName = ((IDataEntityProperty) currentRowEntity.getDataEntityType().getProperties().get("entryenddate")).getDisplayName().toString();

        if (dayAfter(startDate, sonStartDate)) {
            showMsg(sonField, String.format(Locale.ROOT, "%s%s%s", sonFieldName, LESSTHAN, startName), changeRowIndex);
        }
        if (dayAfter(sonStartDate, endDate)) {
            showMsg(sonField, String.format(Locale.ROOT, "%s%s%s", sonFieldName, GREATERTHAN, endName), changeRowIndex);
        }
        if (dayAfter(startDate, sonEndDate)) {
            showMsg(sonField, String.format(Locale.ROOT, "%s%s%s", sonFieldName, LESSTHAN, startName), changeRowIndex);
        }
        if (dayAfter(sonEndDate, endDate)) {
            showMsg(sonField, String.format(Locale.ROOT, "%s%s%s", sonFieldName, GREATERTHAN, endName), changeRowIndex);
        }
        if (dayAfter(sonStartDate, sonEndDate)) {
            showMsg(sonField, String.format(Locale.ROOT, "%s%s%s", sonStartName, GREATERTHAN, sonEndName), changeRowIndex);
        }
    }

    /**
     * 对比日期大小
     *
     * @param startDate
     * @param endDate
     * @return
     */
    private boolean dayAfter(Date startDate, Date endDate) {
        // A missing date on either side counts as passing. Date.after is strict and compares
        // milliseconds, so equal dates pass while a later time on the same day fails.
        if (startDate == null || endDate == null) {
            return false;
        }
        return startDate.after(endDate);
    }

    /**
     * 弹消息并清空当前值
     *
     * @param feild
     * @param msg
     */
    private void showMsg(String feild, String msg, int lineNum) {
        // Clears the offending value on the given row (0 for a header field) before showing the
        // error, so the invalid date is not kept.
        getModel().setValue(feild, null, lineNum);
        getView().showErrorNotification(msg);
    }

    /**
     * 设置分录值
     */
    private void addEntity() {
        // With more than one header group, one row is built per group, holding only the sub-areas
        // whose group id matches. Otherwise one row is built per sub-area, each holding the whole
        // header group collection. For example, G1, G2 and S1(G1), S2(G1), S3(G2) give two rows,
        // G1 with {S1,S2} and G2 with {S3}. A single group G1 with S1 and S2 gives two rows.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter vs = getTableValueSetter();
        DynamicObjectCollection groups = (DynamicObjectCollection) getModel().getValue("group");
        DynamicObjectCollection subareas = (DynamicObjectCollection) getModel().getValue("bizsubarea");
        String tip = ResManager.loadKDString("初始化", "InitPlanEditPlugin_4", "hrmp-hric-formplugin");
        if (groups.size() > 1) {
            groups.forEach(group -> {
                final DynamicObjectCollection dys = new DynamicObjectCollection();
                // fbasedataid_id holds the group id of the multi-select row and is compared to
                // each sub-area's "group.id".
                final long groupId = (long) group.get("fbasedataid_id");
                subareas.forEach(sub -> {
                    if (groupId == (long) ((DynamicObject) sub.get(1)).get("group.id")) {
                        dys.add(sub);
                    }
                });
                // Only the first five columns are filled: null id, a code from getCodeRule, the
                // group or sub-area name followed by the localized tip, the group collection and
                // the sub-area collection.
                vs.addRow(new Object[]{null, getCodeRule(), ((DynamicObject) group.get(1)).getString("name") + tip,
                        new DynamicObjectCollection() {
                            {
                                add(group);
                            }
                        }, dys});
            });
        } else {
            subareas.forEach(sub -> {
                vs.addRow(new Object[]{null, getCodeRule(), ((DynamicObject) sub.get(1)).getString("name") + tip,
                        getModel().getValue("group"),
                        new DynamicObjectCollection() {
                            {
                                add(sub);
                            }
                        }});
            });
        }

        // Existing sub-plan rows are deleted before the batch insert, so addEntity always replaces
        // the rows.
        getModel().deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);

        // Every new row gets its number cell enabled when no code rule exists, and disabled
        // otherwise.
        if (!CodeRuleServiceHelper.isExist("hric_initplan", getModel().getDataEntity(), null)) {
            lockEntryNumberField(true);
        } else {
            lockEntryNumberField(false);
        }
    }

    /**
     * 获取单据编码
     *
     * @return
     */
    private String getCodeRule() {
        // Returns null when no code rule exists, a localized placeholder when the rule is not
        // shown on add, and otherwise a real number from the code-rule service.
        boolean isExist = CodeRuleServiceHelper.isExist("hric_initplan", getModel().getDataEntity(), null);
        boolean isAddView = CodeRuleServiceHelper.isAddView("hric_initplan", getModel().getDataEntity(), null);

        if (!isExist) {
            return null;
        }
        if (!isAddView) {
            return ResManager.loadKDString("系统自动生成", "InitPlanEditPlugin_5", "hrmp-hric-formplugin");
        }
        return CodeRuleServiceHelper.getNumber("hric_initplan", getModel().getDataEntity(), null);
    }

    /**
     * 分录的编码字段进行编码规则锁控制
     */
    private void lockEntryNumberField(boolean islock) {
        // Acts only when codeRuleIsEdit is true. The flag is passed straight as the enabled state
        // of the entrynumber cell on each current row, through the grid's first field edit, so
        // rows added later need another call.
        if (codeRuleIsEdit()) {
            EntryGrid grid = getControl("entryentity");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                ((FieldEdit) grid.getFieldEdits().get(0)).setEnable("entrynumber", islock, i);
            }
        }
    }

    /**
     * 单据头的编号字段进行编码规则锁控制
     */
    private void lockNumberField(boolean islock) {
        // Same rule as the entry version, applied to the header number field.
        if (codeRuleIsEdit()) {
            getView().setEnable(islock, "number");
        }
    }

    /**
     * 对应编码设置里是否是需要编辑。
     *
     * @return
     */
    private boolean codeRuleIsEdit() {
        // True when the code rule is not modifiable or not shown on add; only then do the lock
        // methods change field state.
        boolean isModifiable = CodeRuleServiceHelper.isModifiable("hric_initplan", getModel().getDataEntity(), null);
        boolean isAddView = CodeRuleServiceHelper.isAddView("hric_initplan", getModel().getDataEntity(), null);
        return !isModifiable || !isAddView;
    }

    /**
     * 处理批量赋值所需字段
     *
     * @return
     */
    private TableValueSetter getTableValueSetter() {
        // Defines the column order that every addRow array in this class must follow; a shorter
        // array fills only the leading columns.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("entrynumber");
        vs.addField("entryname");
        vs.addField("entrygroup");
        vs.addField("entrybizsubarea");
        vs.addField("entrystartdate");
        vs.addField("entryenddate");
        vs.addField("entryplanperson");
        vs.addField("entrydatarange");
        return vs;
    }

    /**
     * 切换配置方式弹窗
     */
    private void openConfirmBox() {
        // The callback id "configmode" routes the answer to the first branch of confirmCallBack.
        getView().showConfirm(ResManager.loadKDString("切换配置方式，会将已配置的数据清空，确定切换吗？"
                , "InitPlanEditPlugin_6", "hrmp-hric-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("configmode", this));
    }

    /**
     * 弹窗的回调
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Confirming applies the new mode: it shows the matching panel, rebuilds that mode's entry
        // and clears the other one, then caches the mode. Cancelling writes the cached mode back
        // into the field.
        super.confirmCallBack(evt);
        if (HRStringUtils.equals("configmode", evt.getCallBackId())) {
            String currConfigMode = (String) getModel().getValue("configmode");
            // Focus moves to the number field whatever the user answered.
            TextEdit edit = getView().getControl("number");
            edit.setFocus(true);
            if (evt.getResult() == MessageBoxResult.Yes) {
                switch (currConfigMode) {
                    case "A":
                        planPanelShow();
                        getModel().deleteEntryData("itementryentity");
                        addEntity();
                        break;
                    case "B":
                    case "C":
                        implItemPanelShow();
                        // "B" generates items without expansion and "C" with expansion, the same
                        // flags changePanel uses.
                        boolean isExpand = HRStringUtils.equals(currConfigMode, "B") ? false : true;
                        InitPlanFormUtils.autoGenerateItemEntry(getModel(), getView(), isExpand, getIndustry());
                        getModel().deleteEntryData("entryentity");
                        break;
                    default:
                        return;
                }
                getView().getPageCache().put(PAGE_CACHE_CONFIGMODE, currConfigMode);
            } else {
                String cacheConfigMode = getView().getPageCache().get(PAGE_CACHE_CONFIGMODE);
                getModel().setValue("configmode", cacheConfigMode);
            }
        }
        // 启动确认后记录确认标识并执行启动操作
        if (HRStringUtils.equals(STARTUP, evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("startup_frontimpl_confirmed", "startup_frontimpl_confirmed");
                this.getView().invokeOperation(STARTUP);
            }
        }
    }

    /**
     * 方案配置面板显示
     */
    private void planPanelShow() {
        // The two panels are shown one at a time: plan panel for mode "A", item panel otherwise.
        this.getView().setVisible(Boolean.TRUE, new String[]{"planpanel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"implitempanel"});
    }

    /**
     * 实施项配置面板显示
     */
    private void implItemPanelShow() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"planpanel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"implitempanel"});
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks this plugin into the toolbar clicks, the F7 openings of every field handled in
        // beforeF7Select, and the deploy-integration label click.
        super.registerListener(e);
        Toolbar toolbar = this.getControl("advcontoolbarap1");
        toolbar.addItemClickListener(this);
        BasedataEdit basedataEdit = this.getControl("entrygroup");
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit entryBizSubareaEdit = this.getControl("entrybizsubarea");
        entryBizSubareaEdit.addBeforeF7SelectListener(this);
        BasedataEdit bizSubareaEdit = this.getControl("bizsubarea");
        bizSubareaEdit.addBeforeF7SelectListener(this);
        BasedataEdit execUserEdit = this.getControl("executeperson");
        execUserEdit.addBeforeF7SelectListener(this);
        BasedataEdit verifyUserEdit = this.getControl("verifyperson");
        verifyUserEdit.addBeforeF7SelectListener(this);
        BasedataEdit planPersonEdit = this.getControl("planperson");
        planPersonEdit.addBeforeF7SelectListener(this);
        BasedataEdit entryPlanPersonEdit = this.getControl("entryplanperson");
        entryPlanPersonEdit.addBeforeF7SelectListener(this);
        Label deployLabel = this.getControl("deployintegration");
        deployLabel.addClickListener(this);

        BasedataEdit sourceSystemEdit = this.getControl("sourcesystem");
        sourceSystemEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 操作执行前的校验处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // "newentry" is always cancelled, because rows are added by hand: it needs header
        // sub-areas and stops at 20 sub-plan rows. Only "newentry" blocks on a missing sub-area;
        // at the limit it shows a tip and adds nothing.
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals("newentry", formOperate.getOperateKey())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(getModel().getDataEntity().getDynamicObjectCollection("bizsubarea"))) {
                getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("请填写单据头信息：%s"
                        , "InitPlanEditPlugin_3", "hrmp-hric-formplugin"), getModel().getProperty("bizsubarea").getDisplayName().toString()));
                args.setCancel(true);
                return;
            } else if (entryEntity.size() >= 20) {
                getView().showTipNotification(ResManager.loadKDString("子计划最大支持拆分20个，当前已达最大值，不可继续拆分！"
                        , "InitPlanEditPlugin_7", "hrmp-hric-formplugin"));
            } else {
                addEntryRow();
            }
            args.setCancel(true);
        } else if (HRStringUtils.equals("prestartup", formOperate.getOperateKey())) {
            if (InitPermHelper.hasNotPermission("4715a0df000000ac", getView(), "hric_plantreelist")){
                args.setCancel(true);
                return;
            }
            if (isStartup()) {
                return;
            }
            // Marks this save as part of startup, so afterDoOperation hides the save success
            // message.
            isStartUpSave = true;
            if (invokeOperation(args, "save")) {
                return;
            }
            // 处理实施项配置方式，实施项若为空时不允许启动，若所有实施项跳过时不允许启动
            if (implItemEntityIsEmpty(args)) {
                return;
            }
            if (skipVaildateIsPass(args)) {
                return;
            }
            invokeOperation(args, STARTUP);
        } else if (HRStringUtils.equals(STARTUP, formOperate.getOperateKey())) {
            // The startup operation is cancelled whenever the front-implementation validation
            // returns true.
            args.setCancel(new InitPlanFrontImplHandle(this, this.getModel()).doValidate());
        } else if (HRStringUtils.equals("save", formOperate.getOperateKey())) {
            // A plain save needs the same permission and is blocked once the stored plan has left
            // status "A".
            if (InitPermHelper.hasNotPermission("4715a0df000000ac", getView(), "hric_plantreelist")){
                args.setCancel(true);
                return;
            }
            if (isStartup()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 处理实施项配置方式，实施项都是跳过状态时提示
     *
     */
    private boolean skipVaildateIsPass(BeforeDoOperationEventArgs args) {
        // Returns true, and blocks startup, when no item row has isskip false. For example, three
        // rows all marked skipped block startup, while one unskipped row lets it continue.
        String configMode = getModel().getValue("configmode").toString();
        if (AppConstants.CONFIG_MODE_LIST.contains(configMode)) {
            DynamicObjectCollection implItem = getModel().getEntryEntity("itementryentity");
            boolean allPass = implItem.stream().anyMatch(impl -> !impl.getBoolean("isskip"));
            if (!allPass) {
                getView().showTipNotification(ResManager.loadKDString("所有配置实施项都是跳过状态，不能启动。"
                        , "InitPlanEditPlugin_9", "hrmp-hric-formplugin"));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * 处理实施项配置方式，实施项若为空时不允许启动
     *
     */
    private boolean implItemEntityIsEmpty(BeforeDoOperationEventArgs args) {
        // Only the modes in CONFIG_MODE_LIST need item rows; a mode outside that list passes this
        // check.
        String configMode = getModel().getValue("configmode").toString();
        if (AppConstants.CONFIG_MODE_LIST.contains(configMode)) {
            DynamicObjectCollection dys = getModel().getEntryEntity("itementryentity");
            if (CollectionUtils.isEmpty(dys)) {
                getView().showErrorNotification(ResManager.loadKDString("没有配置实施项，不能启动。"
                        , "InitPlanEditPlugin_10", "hrmp-hric-formplugin"));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the stored plan, not the form, so a status other than "A" already saved by someone
     * else also blocks the operation and shows a tip.
     */
    private boolean isStartup() {
        long pkId = getModel().getDataEntity().getLong("id");
        DynamicObject currPlan = InitPlanServiceHelper.getPlansById(pkId);
        if (!ObjectUtils.isEmpty(currPlan)) {
            if (!HRStringUtils.equals(currPlan.getString("planstatus"), "A")) {
                getView().showTipNotification(ResManager.loadKDString("当前计划已经启动，不能进行此操作"
                        , "InitPlanEditPlugin_8", "hrmp-hric-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a nested operation, and if it fails cancels the outer one; the return value tells the
     * caller to stop.
     */
    private boolean invokeOperation(BeforeDoOperationEventArgs args, String btn) {
        OperationResult result = getView().invokeOperation(btn);
        args.setCancel(!result.isSuccess());
        return !result.isSuccess();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // After a successful save, rows are reloaded so new sub-plans show their stored ids and
        // numbers. The flag is reset whatever its value, and the parent's session entry is
        // cleared.
        if (HRStringUtils.equals("save", formOperate.getOperateKey()) && resultIsNull(args)) {
            if (isStartUpSave) {
                args.getOperationResult().setShowMessage(false);
            }
            isStartUpSave = false;
            // 保存成功后，重新加载一遍页面分录
            afterSaveReLoadEntity();
            cleanParentPageSessionCache();
        } else if (HRStringUtils.equals(STARTUP, formOperate.getOperateKey()) && resultIsNull(args)) {
            // 启动成功后隐藏按钮
            getView().setVisible(Boolean.FALSE, PLAN_BTN);
            getView().setStatus(OperationStatus.VIEW);
            getModel().setValue("planstatus", "B");
            getModel().setDataChanged(false);

            cleanParentPageSessionCache();
        }
    }

    /**
     * Writes an empty string under the parent page id plus "newAdd" in the current session;
     * nothing happens without a parent view.
     */
    private void cleanParentPageSessionCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        SessionManager.getCurrent().put(this.getView().getParentView().getPageId() + "newAdd", "");
    }

    /**
     * 保存后，重新加载一遍页面分录
     */
    private void afterSaveReLoadEntity() {
        // Only mode "A" has sub-plan rows to reload. The rows are deleted first because loadEntity
        // only appends, and the number cells are then locked or unlocked again.
        DynamicObject dyc = getModel().getDataEntity();
        String configMode = dyc.getString("configmode");
        if (HRStringUtils.equals(configMode, "A")) {
            getModel().deleteEntryData("entryentity");
            loadEntity(dyc, true);
            if (CodeRuleServiceHelper.isExist("hric_initplan", getModel().getDataEntity(), null)) {
                lockEntryNumberField(false);
            } else {
                lockEntryNumberField(true);
            }
        }
    }

    /**
     * True only when an operation result exists and reports success.
     */
    private boolean resultIsNull(AfterDoOperationEventArgs args) {
        return (args.getOperationResult() != null) && args.getOperationResult().isSuccess();
    }

    /**
     * 新增一行子计划分录
     */
    private void addEntryRow() {
        // Adds one row with just a null id and a code. The batch creation runs between beginInit
        // and endInit on the model, after which the subplanmap control is refreshed and the number
        // cells are locked or unlocked.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter vs = getTableValueSetter();
        vs.addRow(new Object[]{null, getCodeRule()});
        getModel().beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        getModel().endInit();
        getView().updateView("subplanmap");

        if (!CodeRuleServiceHelper.isExist("hric_initplan", getModel().getDataEntity(), null)) {
            lockEntryNumberField(true);
        } else {
            lockEntryNumberField(false);
        }
    }

    /**
     * 业务子领域锁
     */
    private void setLock() {
        // The sub-area field stays disabled until at least one header group is chosen.
        final DynamicObjectCollection groupCol = (DynamicObjectCollection) getModel().getValue("group");
        if (CollectionUtils.isEmpty(groupCol)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"bizsubarea"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"bizsubarea"});
        }
    }

    /**
     * 点击部署集成标签时打开对应菜单
     *
     * @param e
     */
    @Override
    public void click(EventObject e) {
        // Only a click on the deployintegration label opens a menu; other clicks are left to the
        // parent class.
        super.click(e);
        String controlKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            controlKey = ((Control) source).getKey();
        }
        if (HRStringUtils.equals("deployintegration", controlKey)) {
            // Opens a menu from fixed menu and app identifiers with no extra parameters.
            OpenPageUtils.openMenu(this.getView(), "1307812164626595840", "TV3/VDJ86RC", null);
        }
    }

    /**
     * Returns the header's industry type, which may be null, and is passed to InitPlanFormUtils
     * when item rows are generated.
     */
    private DynamicObject getIndustry() {
        return getModel().getDataEntity().getDynamicObject("industrytype");
    }

}
