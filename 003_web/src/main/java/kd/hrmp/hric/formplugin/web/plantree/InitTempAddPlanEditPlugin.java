package kd.hrmp.hric.formplugin.web.plantree;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPTplPlanEntityService;
import kd.hrmp.hric.bussiness.domain.init.ICooperativeDomainService;
import kd.hrmp.hric.bussiness.domain.init.IInitPlanDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPlanTemplateDomainService;
import kd.hrmp.hric.common.bean.FormPluginResponse;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.InitTempAddPlanConstants;
import kd.hrmp.hric.common.constants.msg.PlanMsgEnum;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.QFilterUtils;
import kd.hrmp.hric.common.util.ShowMessagegUtils;
import kd.hrmp.hric.formplugin.web.util.ImplItemFormUtils;
import kd.hrmp.hric.formplugin.web.util.InitPlanFormUtils;

public class InitTempAddPlanEditPlugin extends HRDataBaseEdit implements TreeNodeCheckListener, BeforeF7SelectListener, HyperLinkClickListener {
    private Map<String, DynamicObject> cacheInitPlanMap = new HashMap<>();

    private final static String STARTUP = "startup";
    private final static String SEARCHAP = "searchap";
    private final static String CACHE_ROOTNODEID = "rootNodeId";
    private final static String CACHE_INIT_PLAN = "cacheInitPlan";
    private final static String CACHE_LASTTIME_SELECT_NODE_ID = "cache_lasttime_select_node_id";
    private final static String CACHE_CURRENT_NODE_ID = "cache_current_node_id";
    private final static String CACHE_PLAN_TEMP_ARR = "cache_plan_temp_arr";
    private final static String PLAN_INFO_PANEL = "planinfopanel";
    private final static String ADD_IMPLITEM_FIELDS = "name,number,impltype,implsubtype,group,bizsubarea,entityobjscope,usescene,mulfrontimpl,isinitlog,baseimplentry.implitem";
    private final static Set<String> ENTRY_BTN = ImmutableSet.of("ebatchdivideexecute", "ebatchdividevalidate", "ebatchopenvalidate", "ebatchclosevalidate");
    private final static List<String> HIDE_BTN_LIST = ImmutableList.of("batchdividevalidate", "batchopenvalidate", "batchclosevalidate", "ebatchdividevalidate", "ebatchopenvalidate", "ebatchclosevalidate");

    /*-- 用于获取初始化计划模板构建初始化实施计划 --*/
    IPTplPlanEntityService ipTplPlanEntityService = ServiceFactory.getService(IPTplPlanEntityService.class);
    /*-- 用于查询实施项集合 --*/
    IImplItemEntityService implItemEntityService = ServiceFactory.getService(IImplItemEntityService.class);
    /*-- 初始化计划的 domain --*/
    IInitPlanDomainService iInitPlanDomainService = ServiceFactory.getService(IInitPlanDomainService.class);
    /*-- 初始化计划模板的 domain --*/
    IPlanTemplateDomainService iPlanTemplateDomainService = ServiceFactory.getService(IPlanTemplateDomainService.class);

    ICooperativeDomainService iSystemParamDomainService = ServiceFactory.getService(ICooperativeDomainService.class);

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        /*加载按钮添加点击事件监听*/
        Label deployLabel = getControl("deployintegration");
        deployLabel.addClickListener(this);
        TreeView treeView = getView().getControl("treeviewap");
        treeView.addTreeNodeCheckListener(this);
        Search search = getControl(SEARCHAP);
        /*-- 搜索框回车事件 --*/
        search.addEnterListener(see -> updatePlanTree(see.getText()));
        BasedataEdit sourceSystemEdit = getControl("sourcesystem");
        sourceSystemEdit.addBeforeF7SelectListener(this);
        EntryGrid entry = getView().getControl("entryentity");
        entry.addHyperClickListener(this);
    }

    /**
     * 插件初始化，初始化我需要的数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        /*-- 从列表获取实施计划 ID --*/
        String pkid = getView().getFormShowParameter().getCustomParams().get("pkid").toString();
        /*-- 保存初始化计划模板 --*/
        boolean isSaveSuccess = iPlanTemplateDomainService.savePTplByBaseId(Long.parseLong(pkid));
        if (!isSaveSuccess) {
            getView().showErrorNotification(PlanMsgEnum.PLAN_TEMP_SAVE_ERROR_MSG.get());
            getView().setEnable(Boolean.FALSE, InitTempAddPlanConstants.BTN_LIST.toArray(new String[0]));
            getView().setVisible(Boolean.FALSE, "tippanel");
            return;
        }

        /*-- 非协同模式下，处理相关按钮 --*/
        handleCollaborationMode();
        // 根据结构编码查询同一结构下的初始化计划模板
        DynamicObject dyc = ipTplPlanEntityService.queryStructNumberById(Long.parseLong(pkid));
        if (dyc == null) {
            return;
        }
        DynamicObject[] dys = ipTplPlanEntityService.queryByStructNumber(dyc.getString("structnumber"));
        if (dys.length == 0) {
            return;
        }
        /*-- 缓存初始化计划模板数组 --*/
        getPageCache().put(CACHE_PLAN_TEMP_ARR, SerializationUtils.serializeToBase64(dys));
        TreeView treeView = getView().getControl("treeviewap");
        treeView.addNode(iInitPlanDomainService.initTree(pkid, dys, cacheInitPlanMap, true));
        initTreeConfigure(treeView);
        getPageCache().put(CACHE_LASTTIME_SELECT_NODE_ID, pkid);
        getPageCache().put(CACHE_CURRENT_NODE_ID, pkid);
        getPageCache().put(CACHE_ROOTNODEID, pkid);
        insertOrUpdateCacheInitPlanMap(cacheInitPlanMap);
        /*-- 初始化界面数据 --*/
        initInterfacePlanInfo(cacheInitPlanMap.get(pkid));
        handleCodeRule(cacheInitPlanMap.get(pkid));
    }

    /**
     * 非协同模式下，处理相关按钮
     */
    private void handleCollaborationMode() {

        boolean collaborationMode = iSystemParamDomainService.getParameterBoolean();
        if (!collaborationMode) {
            InitPlanFormUtils.handleCollaborationMode(getView(), HIDE_BTN_LIST);
        }
    }


    /**
     * 选中树节点事件
     *
     * @param evt {@link TreeNodeCheckEvent}
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        String nodeId = evt.getNodeId().toString();
        getPageCache().put(CACHE_CURRENT_NODE_ID, nodeId);
        String lastTimeSelectNodeId = getPageCache().get(CACHE_LASTTIME_SELECT_NODE_ID);
        if (HRStringUtils.equals(nodeId, lastTimeSelectNodeId)) {
            return;
        }
        getPageCache().put(CACHE_LASTTIME_SELECT_NODE_ID, nodeId);
        stagingInitInfo(lastTimeSelectNodeId);
        initInterfacePlanInfo(getCacheInitPlanMap().get(nodeId));
    }


    /**
     * 操作执行后，根据操作标识分发处理
     *
     * @param args {@link AfterDoOperationEventArgs}
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        /*-- 帮助方法保存实施计划界面数据，方便后续获取最新界面数据 --*/
        stagingInitInfo(getView().getPageCache().get(CACHE_CURRENT_NODE_ID));
        switch (args.getOperateKey()) {
            case "add":
                showF7Base("hric_implitem", "add");
                break;
            case "skip":
                skip();
                break;
            case "cancelskip":
                if (((EntryGrid) getView().getControl("entryentity")).getSelectRows().length == 0) {
                    getView().showTipNotification(PlanMsgEnum.NO_SELECT_MSG.getMsg());
                    return;
                }
                cancelSkip(false);
                break;
            case "batchdivideexecute":
                batchHandleBtn("batchdivideexecute");
                break;
            case "ebatchdivideexecute":
                batchHandleBtn("ebatchdivideexecute");
                break;
            case "batchdividevalidate":
                batchHandleBtn("batchdividevalidate");
                break;
            case "ebatchdividevalidate":
                batchHandleBtn("ebatchdividevalidate");
                break;
            case "batchopenvalidate":
                batchHandleBtn("batchopenvalidate");
                break;
            case "batchclosevalidate":
                batchHandleBtn("batchclosevalidate");
                break;
            case "ebatchopenvalidate":
                batchHandleBtn("ebatchopenvalidate");
                break;
            case "ebatchclosevalidate":
                batchHandleBtn("ebatchclosevalidate");
                break;
            case "divideplanleader":
                batchHandleBtn("divideplanleader");
                break;
            default:
                break;
        }
    }

    /**
     * 跳过,跳过是做确认弹框，一定要检查选中项，先选中项做检查。
     */
    private void skip() {
        int[] selectRows = ((EntryGrid) getView().getControl("entryentity")).getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(PlanMsgEnum.NO_SELECT_MSG.getMsg());
            return;
        }
        stagingInitInfo(getPageCache().get(CACHE_CURRENT_NODE_ID));
        Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
        FormPluginResponse resp = iInitPlanDomainService.validateSkipImplItem(cacheInitPlanMap.get(getPageCache().get(CACHE_CURRENT_NODE_ID)), selectRows, cacheInitPlanMap);
        if (resp.isPass()) {
            openComfirmPage();
        } else if (resp.isMandatoryValidate()) {
            ShowMessagegUtils.showMessage(resp.getTitle(), resp.getContext(), this.getView(), MessageTypes.Default, new ConfirmCallBackListener("skipConfirmForBatch", this));
        } else {
            getView().showConfirm(resp.getTitle(), resp.getContext(), resp.getMsgType(), resp.getConfirmTypes(), new ConfirmCallBackListener("skipConfirmForBatch", this));
        }
    }

    private void openComfirmPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hric_skipconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "skipConfirmForBatch"));
        getView().showForm(parameter);
    }

    /**
     * 跳过原因以及单行切换跳过、取消跳过确认框的回调
     *
     * @param evt {@link MessageBoxClosedEvent}
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (HRStringUtils.equals("skipConfirmForBatch", evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                openComfirmPage();
            }
        } else if (HRStringUtils.equals("skipConfirmForSingle", evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                openComfirmPage();
            } else {
                entryCancelSkipHandle();
            }
        }
    }

    private void entryCancelSkipHandle() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        getModel().beginInit();
        getModel().setValue("isskip", 0, entryCurrentRowIndex);
        getModel().endInit();
        getView().updateView("entryentity");
    }


    /**
     * 取消跳过，isEntry 只有在单行触发的时候才为 true
     *
     * @param isEntry 是否是子分录上的选择框选中事件触发
     */
    private void cancelSkip(boolean isEntry) {
        EntryGrid grid = getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        getModel().beginInit();
        Arrays.stream(selectRows).forEach(rowIndex -> {
            Boolean isSkip = (Boolean) getModel().getValue("isskip", rowIndex);
            if (isEntry) {
                // 分录上面的选中框状态，和我实际的状态是反的 ...
                isSkip = !isSkip;
            }
            // 把没有选中跳过的数据放行。
            if (!isSkip) {
                return;
            }
            // 重置跳过数据
            getModel().setValue("skipreason", null, rowIndex);
            getModel().setValue("isskip", 0, rowIndex);
            getModel().setValue("verifyperson", null, rowIndex);
            getModel().setValue("executeperson", null, rowIndex);
            getModel().setValue("isdataverify", false, rowIndex);
        });
        getModel().endInit();
        getView().updateView("entryentity");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        if (HRStringUtils.equals(evt.getActionId(), "divideplanleader")) {
            updatePlanLeader(iInitPlanDomainService.getF7SelectUserId(evt));
        } else if (HRStringUtils.equals(evt.getActionId(), "batchdivideexecute")) {
            batchHandleUser(iInitPlanDomainService.getF7SelectUserId(evt), "executeperson");
        } else if (HRStringUtils.equals(evt.getActionId(), "ebatchdivideexecute")) {
            batchHandleUserWithEntry(iInitPlanDomainService.getF7SelectUserId(evt), "executeperson");
        } else if (HRStringUtils.equals(evt.getActionId(), "batchdividevalidate")) {
            batchHandleUser(iInitPlanDomainService.getF7SelectUserId(evt), "verifyperson");
        } else if (HRStringUtils.equals(evt.getActionId(), "ebatchdividevalidate")) {
            batchHandleUserWithEntry(iInitPlanDomainService.getF7SelectUserId(evt), "verifyperson");
        } else if (HRStringUtils.equals(evt.getActionId(), "add")) {
            addImplItem(iInitPlanDomainService.getF7SelectUserId(evt));
        } else if (HRStringUtils.equals(evt.getActionId(), "skipConfirmForBatch")) {
            Object returnData = evt.getReturnData();
            entryOperationSkip(returnData);
        }
    }

    /**
     * 启动操作前先做校验，校验通过后执行启动
     *
     * @param args {@link BeforeDoOperationEventArgs}
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), STARTUP)) {
            if (doCheck()) {
                doStartUp();
            }
        }
    }

    /**
     * 业务系统根据索引字段升序排列
     * @param evt {@link BeforeF7SelectEvent}
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = Optional.ofNullable(evt)
                .map(BeforeF7SelectEvent::getProperty)
                .map(IMetadata::getName)
                .orElse(null);
        if (HRStringUtils.equals(fieldName, "sourcesystem")) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setOrderBy("index");
        }
    }


    /**
     * 实施项超链接，可以查看实施项数据
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object implItem = getModel().getValue("implitem", evt.getRowIndex());
        if (implItem instanceof DynamicObject) {
            Long pkValue = (Long) ((DynamicObject) implItem).getPkValue();
            ImplItemFormUtils.showImplItemForm(getView(), pkValue, OperationStatus.VIEW, null);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String controlKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            controlKey = ((Control) source).getKey();
        }
        if (HRStringUtils.equals("deployintegration", controlKey)) {
            //打开平台管理中心页面
            OpenPageUtils.openMenu(this.getView(),
                    "1307812164626595840",
                    "TV3/VDJ86RC",
                    null);
        }
    }

    /**
     * 页面关闭前刷新父页面
     *
     * @param e {@link BeforeClosedEvent}
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        parentView.invokeOperation("refresh");
        getView().sendFormAction(parentView);
    }

    /**
     * 字段值改变事件
     *
     * @param e {@link PropertyChangedArgs}
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeFieldName = Optional.ofNullable(e)
                .map(PropertyChangedArgs::getProperty)
                .map(IMetadata::getName).orElse("");
        switch (changeFieldName) {
            case "startdate":
                dateCheck("startdate");
                break;
            case "enddate":
                dateCheck("enddate");
                break;
            case "name":
                if (nameUniqueCheck(e)) {
                    reInitTree(); // 重新初始化树，让树上的名字实时更新
                }
                break;
            case "isdataverify":
                handleDataVerify();
                break;
            case "isskip":
                entryIsSkipHandle();
                break;
            case "sourcesystem":
                updatePlanSourceSystemOrIndustry("sourcesystem");
                break;
            default:
                break;
        }
    }

    /**
     * 将修改同步到最终父级中
     *
     * @param field 字段
     */
    private void updatePlanSourceSystemOrIndustry(String field) {
        Integer layer = (Integer) getModel().getValue("layer");
        if (layer != 1) {
            return;
        }
        Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
        cacheInitPlanMap.values().forEach(plan -> plan.set(field, getModel().getValue(field)));
        insertOrUpdateCacheInitPlanMap(cacheInitPlanMap);
    }

    /**
     * 子分录上的跳过原因赋值，并更新界面值
     *
     * @param returnData 跳过原因
     */
    public void entryOperationSkip(Object returnData) {
        if (returnData instanceof Boolean || returnData == null) {
            return;
        }
        skipEntryUpdate(true, returnData);
    }

    private void entryIsSkipHandle() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        EntryGrid grid = getView().getControl("entryentity");
        grid.selectRows(entryCurrentRowIndex);
        boolean isSkip = (Boolean) getModel().getValue("isskip", entryCurrentRowIndex);
        if (isSkip) {
            // 校验实施项是否可以跳过
            stagingInitInfo(getPageCache().get(CACHE_CURRENT_NODE_ID));
            Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
            FormPluginResponse resp = iInitPlanDomainService.validateSkipImplItem(getCacheInitPlanMap().get(getPageCache().get(CACHE_CURRENT_NODE_ID)), grid.getSelectRows(), cacheInitPlanMap);
            if (resp.isPass()) {
                skipEntryUpdate(false, null);
            } else if (resp.isMandatoryValidate()) {
                ShowMessagegUtils.showMessage(resp.getTitle(), resp.getContext(), this.getView(), MessageTypes.Default, new ConfirmCallBackListener("skipConfirmForSingle", this));
            } else {
                getView().showConfirm(resp.getTitle(), resp.getContext(), resp.getMsgType(), resp.getConfirmTypes(), new ConfirmCallBackListener("skipConfirmForSingle", this));
            }
        } else {
            cancelSkip(true);
        }

    }

    private void skipEntryUpdate(boolean isBatch, Object returnData) {
        EntryGrid grid = getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        getModel().beginInit();
        Arrays.stream(selectRows).forEach(rowIndex -> {
            IDataModel model = getModel();
            if (isBatch) {
                model.setValue("skipreason", returnData, rowIndex);
            }
            model.setValue("isskip", 1, rowIndex);
            model.setValue("executeperson", null, rowIndex);
            model.setValue("verifyperson", null, rowIndex);
            model.setValue("isdataverify", "0", rowIndex);
        });
        getModel().endInit();
        getView().updateView("entryentity");
    }

    /**
     * 添加实施项后的回显
     *
     * @param idList idList
     */
    private void addImplItem(List<Long> idList) {
        // 先查询出实施项数据来，然后再去遍历的添加实施项数据到实施编码分录中
        DynamicObject[] implItemDys = implItemEntityService.queryImplItemsByIdList(ADD_IMPLITEM_FIELDS, idList);
        if (implItemDys.length <= 0) {
            return;
        }
        int entryCount = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity").size();
        getModel().beginInit();
        getModel().batchCreateNewEntryRow("entryentity", null, implItemDys.length);
        getModel().endInit();
        Set<Long> currMaterPlanImplItems = iInitPlanDomainService.getCurrMaterPlanImplItemIdSet(getCacheInitPlanMap());
        // 同步的都只是展示数据，无须用到 beginInit 和 endInit
        for (int index = 0; index < implItemDys.length; index++) {
            getModel().setValue("implitem", implItemDys[index], entryCount + index);
            getModel().setValue("itemname", implItemDys[index].getString("name"), entryCount + index);
            getModel().setValue("impltype", implItemDys[index].getString("impltype"), entryCount + index);
            getModel().setValue("implsubtype", implItemDys[index].getString("implsubtype"), entryCount + index);
            getModel().setValue("implgroup", implItemDys[index].getDynamicObject("group"), entryCount + index);
            getModel().setValue("implbizsubarea", implItemDys[index].getDynamicObject("bizsubarea"), entryCount + index);
            getModel().setValue("entityobjscope", implItemDys[index].getDynamicObject("entityobjscope"), entryCount + index);
            getModel().setValue("usescene", implItemDys[index].getString("usescene"), entryCount + index);
            // 数据清洗，只保留当前实施计划包含的前置实施项。
            DynamicObjectCollection docs = implItemDys[index].getDynamicObjectCollection("mulfrontimpl");
            if (!CollectionUtils.isEmpty(docs)) {
                ListIterator iter = docs.listIterator();
                while (iter.hasNext()) {
                    DynamicObject dyc = (DynamicObject) ((DynamicObject) iter.next()).get(1);
                    if (!currMaterPlanImplItems.contains(dyc.getLong("id"))) {
                        iter.remove();
                    }
                }
                getModel().setValue("mulfrontimpl", docs, entryCount + index);
            }
        }
        HricDynamicObjectUtils.entitySort("entryentity", getModel(), getView());
        stagingInitInfo(getPageCache().get(CACHE_CURRENT_NODE_ID));
    }


    /**
     * 批量操作按钮处理
     *
     * @param batchHandleSign 批量处理标记
     */
    private void batchHandleBtn(String batchHandleSign) {
        // 批量分配执行负责人
        if (HRStringUtils.equals(batchHandleSign, "batchdivideexecute")) {
            if (checkIsNoSelect(PlanMsgEnum.BATCH_DIVIDE_EXECUTE_TIP.get())) {
                return;
            }
        } else if (HRStringUtils.equals(batchHandleSign, "batchdividevalidate")) {
            // 批量分配验证负责人
            if (checkIsNoSelect(PlanMsgEnum.BATCH_DIVIDE_VALIDATE_TIP.get())) {
                return;
            }
        } else if (HRStringUtils.equals(batchHandleSign, "batchopenvalidate")) {
            // 批量开启验证
            if (checkIsNoSelect(PlanMsgEnum.BATCH_OPEN_VALIDATE_TIP.get())) {
                return;
            }
            batchOpenOrCloseValidateSwitch(batchHandleSign);
            return;
        } else if (HRStringUtils.equals(batchHandleSign, "batchclosevalidate")) {
            // 批量关闭验证
            if (checkIsNoSelect(PlanMsgEnum.BATCH_CLOSE_VALIDATE_TIP.get())) {
                return;
            }
            batchOpenOrCloseValidateSwitch(batchHandleSign);
            return;
        } else if (HRStringUtils.equals(batchHandleSign, "divideplanleader")) {
            if (checkIsNoSelect(PlanMsgEnum.DIVIDE_PLAN_LEADER_TIP.get())) {
                return;
            }
        } else if (ENTRY_BTN.contains(batchHandleSign)) {
            // 子分录行上的批量含义
            if (((EntryGrid) getView().getControl("entryentity")).getSelectRows().length <= 0) {
                getView().showTipNotification(PlanMsgEnum.NO_SELECT_MSG.getMsg());
                return;
            }
            if (HRStringUtils.equals(batchHandleSign, "ebatchopenvalidate")) {
                eBatchOpenOrCloseValidateSwitch(batchHandleSign);
                return;
            } else if (HRStringUtils.equals(batchHandleSign, "ebatchclosevalidate")) {
                eBatchOpenOrCloseValidateSwitch(batchHandleSign);
                return;
            }
        }

        showF7Base("hric_bosuserlayout", batchHandleSign);
    }

    private void eBatchOpenOrCloseValidateSwitch(String batchHandleSign) {
        getModel().beginInit();
        for (int index : ((EntryGrid) getView().getControl("entryentity")).getSelectRows()) {
            // 跳过数据不赋值。
            if ((Boolean) getModel().getValue("isskip", index)) {
                continue;
            }
            if (HRStringUtils.equals(batchHandleSign, "ebatchopenvalidate")) {
                // 开启验证的时候，则需要对 dataVerify 进行 true 标记。
                getModel().setValue("isdataverify", "1", index);
            } else if (HRStringUtils.equals(batchHandleSign, "ebatchclosevalidate")) {
                // 关闭验证的时候，当前行验证负责人取消，标记清除。
                getModel().setValue("isdataverify", "0", index);
                getModel().setValue("verifyperson", null, index);
            }
        }
        getModel().endInit();
        getView().updateView("entryentity");
    }

    /**
     * 批量数据验证开启或关闭，针对树节点上的操作
     *
     * @param batchHandleSign 标记
     */
    private void batchOpenOrCloseValidateSwitch(final String batchHandleSign) {
        List<String> checkedNodeIds = getView().<TreeView>getControl("treeviewap").getTreeState().getCheckedNodeIds();
        String currNodeId = getPageCache().get(CACHE_CURRENT_NODE_ID);
        AtomicBoolean isContainCurrNodeId = new AtomicBoolean(false);
        Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
        checkedNodeIds.forEach(nodeId -> {
            if (HRStringUtils.equals(currNodeId, nodeId)) {
                isContainCurrNodeId.set(true);
            }
            DynamicObject dyc = cacheInitPlanMap.get(nodeId);
            DynamicObjectCollection docs = dyc.getDynamicObjectCollection("itementryentity");
            docs.stream().filter(doc -> !doc.getBoolean("isskip")).forEach(doc -> {
                // 开启验证时标记数据验证，关闭验证时同时清除验证负责人。
                if (HRStringUtils.equals(batchHandleSign, "batchopenvalidate")) {
                    doc.set("isdataverify", "1");
                } else if (HRStringUtils.equals(batchHandleSign, "batchclosevalidate")) {
                    doc.set("isdataverify", "0");
                    doc.set("verifyperson", null);
                }
            });
        });
        insertOrUpdateCacheInitPlanMap(cacheInitPlanMap);
        if (isContainCurrNodeId.get()) {
            initInterfacePlanInfo(cacheInitPlanMap.get(currNodeId));
        }
    }


    /**
     * 检查树节点是否选中
     *
     * @param tip 提示信息
     * @return boolean，true：表示没有任何节点被选中；false表示存在
     */
    private boolean checkIsNoSelect(final String tip) {
        TreeView treeView = getView().getControl("treeviewap");
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(tip);
            return true;
        }
        return false;
    }

    /**
     * 打开 F7 列表选择界面
     *
     * @param baseNumber
     */
    private void showF7Base(String baseNumber, String callBackSignOrOp) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(baseNumber);
        showParameter.setFormId(FormMetadataCache.getListFormConfig(baseNumber).getF7ListFormId());
        OpenStyle style = new OpenStyle();
        StyleCss css = new StyleCss();
        style.setShowType(ShowType.Modal);
        //设置F7列表界面宽度
        css.setWidth("900px");
        //设置F7列表界面高度
        css.setHeight("600px");
        style.setInlineStyleCss(css);
        // 设置回调参数为本次操作的功能标识。
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackSignOrOp));
        showParameter.setOpenStyle(style);
        showParameter.setShowTitle(false);
        //设置F7列表是否单选
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setAppId("hric");
        showParameter.setHasRight(true);
        showParameter.getListFilterParameter().setFilter(QFilterUtils.getEnableQFilter());
        if (HRStringUtils.equals(callBackSignOrOp, "add")) {
            showParameter.setMultiSelect(true);
            showParameter.getListFilterParameter().setFilter(QFilterUtils.getEnableQFilter());
            // 添加实施项功能，需要过滤掉已经存在的实施项。
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", getFilterIdList()));
            // 按当前计划的分组和业务子领域过滤
            showParameter.getListFilterParameter().getQFilters().add(getGroupFilter());
        }
        getView().showForm(showParameter);
    }

    private List<Long> getFilterIdList() {
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        return entry
                .stream()
                .map(it -> it.getLong("implitem.id"))
                .collect(Collectors.toList());
    }

    private QFilter getGroupFilter() {
        DynamicObjectCollection group = (DynamicObjectCollection) getModel().getValue("group");
        QFilter groupFilter = new QFilter("group", "in",
                group.stream().map(gro -> ((DynamicObject) gro.get(1)).getLong("id")).collect(Collectors.toSet()));
        DynamicObjectCollection bizSubAreaDyns = (DynamicObjectCollection) getModel().getValue("bizsubarea");
        return groupFilter.and(new QFilter("bizsubarea", "in", bizSubAreaDyns.stream().map(gro -> ((DynamicObject) gro.get(1)).getLong("id")).collect(Collectors.toSet())));
    }


    private void batchHandleUserWithEntry(List<Long> idList, String sign) {
        AtomicInteger rowCount = new AtomicInteger();
        AtomicInteger successCount = new AtomicInteger();
        getModel().beginInit();
        StringBuilder msgSb = new StringBuilder();
        for (int index : ((EntryGrid) getView().getControl("entryentity")).getSelectRows()) {
            // 跳过数据不赋值。
            if ((Boolean) getModel().getValue("isskip", index)) {
                continue;
            }
            rowCount.getAndAdd(1);
            if (HRStringUtils.equals(sign, "verifyperson")) {
                if ((Boolean) getModel().getValue("isdataverify", index)) {
                    getModel().setValue(sign, idList.get(0), index);
                    successCount.getAndAdd(1);
                } else {
                    ILocaleString implItemName = (ILocaleString) getModel().getValue("itemname", index);
                    msgSb.append(String.format(Locale.ROOT, PlanMsgEnum.IMPLITEM_BATCH_DIVIDE_VALIDATE_DETAIL.get(), implItemName.getLocaleValue())).append("\n");
                }
            } else {
                getModel().setValue(sign, idList.get(0), index);
            }
        }
        getModel().endInit();
        if (msgSb.length() > 0) {
            getView().showMessage(String.format(Locale.ROOT, PlanMsgEnum.IMPLITEM_BATCH_DIVIDE_VALIDATE_TIP.get(), rowCount.get(), successCount.get(), rowCount.get() - successCount.get()),
                    msgSb.toString(), MessageTypes.Default);
        }
        getView().updateView("entryentity");
    }

    /**
     * 批量操作人的赋值操作
     *
     * @param idList 传入的数据id为Long类型
     */
    private void batchHandleUser(List<Long> idList, String sign) {
        List<String> checkedNodeIds = getView().<TreeView>getControl("treeviewap").getTreeState().getCheckedNodeIds();
        String currNodeId = getPageCache().get(CACHE_CURRENT_NODE_ID);
        AtomicBoolean isContainCurrNodeId = new AtomicBoolean(false);
        Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
        AtomicInteger rowCount = new AtomicInteger();
        AtomicInteger successCount = new AtomicInteger();
        StringBuilder msgSb = new StringBuilder();
        checkedNodeIds.forEach(nodeId -> {
            if (HRStringUtils.equals(currNodeId, nodeId)) {
                isContainCurrNodeId.set(true);
            }
            DynamicObjectCollection docs = cacheInitPlanMap.get(nodeId).getDynamicObjectCollection("itementryentity");
            docs.stream().filter(doc -> !doc.getBoolean("isskip")).forEach(doc -> {
                if (HRStringUtils.equals(sign, "verifyperson")) {
                    rowCount.addAndGet(1);
                    if (doc.getBoolean("isdataverify")) {
                        doc.set(sign, idList.get(0));
                        successCount.addAndGet(1);
                    } else {
                        String implItemName = doc.getLocaleString("itemname").getLocaleValue();
                        msgSb.append(String.format(Locale.ROOT, PlanMsgEnum.IMPLITEM_BATCH_DIVIDE_VALIDATE_DETAIL.get(), implItemName)).append("\n");
                    }
                } else {
                    doc.set(sign, idList.get(0));
                }
            });
        });
        if (msgSb.length() > 0) {
            getView().showMessage(String.format(Locale.ROOT, PlanMsgEnum.IMPLITEM_BATCH_DIVIDE_VALIDATE_TIP.get(), rowCount.get(), successCount.get(), rowCount.get() - successCount.get()),
                    msgSb.toString(), MessageTypes.Default);
        }
        insertOrUpdateCacheInitPlanMap(cacheInitPlanMap);
        if (isContainCurrNodeId.get()) {
            // 当前节点在选中节点中时，刷新界面数据。
            initInterfacePlanInfo(cacheInitPlanMap.get(currNodeId));
        }
    }

    /**
     * 实施计划负责人分配
     *
     * @param idList idList
     */
    private void updatePlanLeader(List<Long> idList) {
        Long userId = idList.get(0);
        List<String> checkedNodeIds = getView().<TreeView>getControl("treeviewap").getTreeState().getCheckedNodeIds();
        Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
        checkedNodeIds.forEach(nodeId -> cacheInitPlanMap.get(nodeId).set("planperson", userId));
        getModel().setValue("planperson", userId);
        insertOrUpdateCacheInitPlanMap(cacheInitPlanMap);
    }

    /**
     * 关闭验证的时候，清空验证负责人。
     */
    private void handleDataVerify() {
        int currIndex = getModel().getEntryCurrentRowIndex("entryentity");
        Boolean isDataVerify = (Boolean) getModel().getValue("isdataverify", currIndex);
        if (!isDataVerify) {
            getModel().beginInit();
            getModel().setValue("verifyperson", null, currIndex);
            getModel().endInit();
        }
        getView().updateView("entryentity");
    }

    /**
     * 展示提示信息，并返回校验不通过
     *
     * @param msgSet 提示信息集合
     */
    private boolean showMsgAndSignNoPass(Set<String> msgSet) {
        getView().showMessage("", Joiner.on("\n").join(msgSet), MessageTypes.Default);
        return false;
    }

    /**
     * 按名称过滤初始化计划模板并刷新树节点
     *
     * @param name 名称
     */
    private void updatePlanTree(String name) {
        TreeView treeView = getView().getControl("treeviewap");
        DynamicObject[] planTempArr = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_PLAN_TEMP_ARR));
        DynamicObject[] filterPlanTempArr = iInitPlanDomainService.filterTreeByName(planTempArr, name);
        treeView.updateNode(iInitPlanDomainService.initTree(getPageCache().get(CACHE_ROOTNODEID), filterPlanTempArr, null, false));
    }

    /**
     * 处理编码规则
     *
     * @param plan 实施计划
     */
    private void handleCodeRule(DynamicObject plan) {
        boolean isExist = CodeRuleServiceHelper.isExist("hric_initplan", plan, null);
        boolean isModifiable = CodeRuleServiceHelper.isModifiable("hric_initplan", plan, null);
        if (isExist) {
            if (isModifiable) {
                getView().setEnable(Boolean.TRUE, new String[]{"number"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"number"});
            }
        } else {
            getView().setEnable(Boolean.TRUE, new String[]{"number"});
        }
    }

    /**
     * 启动方法
     */
    private void doStartUp() {
        if (iInitPlanDomainService.startUp(getCacheInitPlanMap())) {
            // 启用成功提示
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(PlanMsgEnum.START_UP_SUCCESS.get());
            }
            // 并直接关闭当前窗口。
            getView().invokeOperation("close");
        } else {
            getView().showErrorNotification(PlanMsgEnum.START_UP_FAIL.get());
        }

    }


    /**
     * 抽取出去的保存校验处理方法
     */
    private boolean doCheck() {
        stagingInitInfo(getPageCache().get(CACHE_CURRENT_NODE_ID));
        Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
        Set<String> msgSet = Sets.newHashSet();
        // 必填项校验
        msgSet.add(iInitPlanDomainService.mustInputCheck(cacheInitPlanMap));
        msgSet.remove("");
        if (!CollectionUtils.isEmpty(msgSet)) {
            return showMsgAndSignNoPass(msgSet);
        }
        // 编码校验
        msgSet.add(iInitPlanDomainService.planNumberUniqueCheck(cacheInitPlanMap));
        // 主计划名称唯一校验
        DynamicObject masterPlan = getCacheInitPlanMap().get(getPageCache().get(CACHE_ROOTNODEID));
        String planName = masterPlan.getLocaleString("name").getLocaleValue();
        msgSet.add(iInitPlanDomainService.checkMasterPlanNameUnique(planName));

        // 实施项分录为空校验
        msgSet.add(iInitPlanDomainService.checkImplItemEntryEmpty(cacheInitPlanMap));
        msgSet.remove("");
        if (CollectionUtils.isEmpty(msgSet)) {
            return true;
        }
        return showMsgAndSignNoPass(msgSet);
    }


    /**
     * 重新初始化树
     */
    private void reInitTree() {
        //1. 先重新获取界面的最新数据，更新缓存
        stagingInitInfo(getPageCache().get(CACHE_CURRENT_NODE_ID));
        //2. 用最新的计划名称更新实施计划模板
        DynamicObject[] planTempArr = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_PLAN_TEMP_ARR));
        getCacheInitPlanMap().entrySet().forEach(entry -> {
            String nodeId = entry.getKey();
            ILocaleString name = entry.getValue().getLocaleString("name");
            Arrays.stream(planTempArr).forEach(temp -> {
                if (HRStringUtils.equals(temp.getString("id"), nodeId)) {
                    temp.set("planname", name);
                }
            });
        });
        TreeView treeView = getView().getControl("treeviewap");
        treeView.updateNode(iInitPlanDomainService.initTree(getPageCache().get(CACHE_ROOTNODEID), planTempArr, null, false));
        getPageCache().put(CACHE_PLAN_TEMP_ARR, SerializationUtils.serializeToBase64(planTempArr));
    }


    /**
     * 名称改变事件，先获取原始名称和发生变化的名称
     *
     * @param e
     * @return boolean，false 表示有重复，true表示没有重复
     */
    private boolean nameUniqueCheck(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String oldValue = ((DynamicObject) ((LocaleDynamicObjectCollection) changeSet[0].getOldValue()).get(0)).getString("name");
        String newValue = ((DynamicObject) ((LocaleDynamicObjectCollection) changeSet[0].getNewValue()).get(0)).getString("name");
        String msg = iInitPlanDomainService
                .checkPlanNameUnique(getPageCache().get(CACHE_CURRENT_NODE_ID), newValue, getCacheInitPlanMap());
        if (HRStringUtils.isEmpty(msg)) {
            return true;
        }
        getView().showErrorNotification(msg);
        IDataModel model = getModel();
        model.beginInit();
        model.setValue("name", oldValue);
        model.endInit();
        return false;
    }


    /**
     * 对于开始和结束日期的校验，看父级，子级之间的时间范围
     */
    private void dateCheck(String fieldName) {
        Integer layer = (Integer) getModel().getValue("layer");
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        if (layer == 1) {
            if (dayAfter(startDate, endDate)) {
                showMsg(fieldName, PlanMsgEnum.DATE_TIP_MSG.get());
                return;
            }
            Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
            cacheInitPlanMap.values().forEach(plan -> plan.set(fieldName, getModel().getValue(fieldName)));
            insertOrUpdateCacheInitPlanMap(cacheInitPlanMap);
        } else {
            // 获取父级的时间范围进行判断即可
            DynamicObject currentPlan = getCacheInitPlanMap().get(getPageCache().get(CACHE_CURRENT_NODE_ID));
            DynamicObject parentPlan = currentPlan.getDynamicObject("parent");
            Date parentPlanStartDate = parentPlan.getDate("startdate");
            Date parentPlanEndDate = parentPlan.getDate("enddate");
            if (dayAfter(startDate, endDate)) {
                showMsg(fieldName, PlanMsgEnum.DATE_TIP_MSG.get());
                return;
            }
            // case 1: 开始时间 < 父级开始时间
            if (dayAfter(parentPlanStartDate, startDate)) {
                String msg = String.format(
                        Locale.ROOT, PlanMsgEnum.SON_DATE_TIP_MSG.get(),
                        PlanMsgEnum.START_DATA_TIP.get(),
                        PlanMsgEnum.LESSTHAN_TIP.get(),
                        PlanMsgEnum.START_DATA_TIP.get()
                );
                showMsg(fieldName, msg);
                return;
            }
            // case 2: 开始时间 > 父级结束时间
            if (dayAfter(startDate, parentPlanEndDate)) {
                String msg = String.format(
                        Locale.ROOT, PlanMsgEnum.SON_DATE_TIP_MSG.get(),
                        PlanMsgEnum.START_DATA_TIP.get(),
                        PlanMsgEnum.GREATERTHAN_TIP.get(),
                        PlanMsgEnum.END_DATA_TIP.get()
                );
                showMsg(fieldName, msg);
                return;
            }
            // case 3: 结束时间 > 父级结束时间
            if (dayAfter(endDate, parentPlanEndDate)) {
                String msg = String.format(
                        Locale.ROOT, PlanMsgEnum.SON_DATE_TIP_MSG.get(),
                        PlanMsgEnum.END_DATA_TIP.get(),
                        PlanMsgEnum.GREATERTHAN_TIP.get(),
                        PlanMsgEnum.END_DATA_TIP.get()
                );
                showMsg(fieldName, msg);
                return;
            }
            // case 4: 父级开始时间 > 结束时间
            if (dayAfter(parentPlanStartDate, endDate)) {
                String msg = String.format(
                        Locale.ROOT, PlanMsgEnum.SON_DATE_TIP_MSG.get(),
                        PlanMsgEnum.END_DATA_TIP.get(),
                        PlanMsgEnum.LESSTHAN_TIP.get(),
                        PlanMsgEnum.START_DATA_TIP.get()
                );
                showMsg(fieldName, msg);
            }
        }

    }

    /**
     * 抛错提示校验未通过信息
     *
     * @param fieldName fieldName
     * @param msg       msg
     */
    private void showMsg(String fieldName, String msg) {
        getView().showErrorNotification(msg);
        getModel().setValue(fieldName, null);
    }

    /**
     * startDate 是不是在 endDate 之后？
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return boolean
     */
    private boolean dayAfter(Date startDate, Date endDate) {
        if (startDate != null && endDate != null) {
            return startDate.after(endDate);
        }
        return false;
    }

    /**
     * 根据传入的节点，获取对应的初始化缓存数据，并更新界面的录入值到缓存中
     *
     * @param lastTimeSelectNodeId cache_lasttime_select_node_id
     */
    private void stagingInitInfo(String lastTimeSelectNodeId) {
        Map<String, DynamicObject> cacheInitPlanMap = getCacheInitPlanMap();
        DynamicObject initPlan = cacheInitPlanMap.get(lastTimeSelectNodeId);

        IDataModel model = getModel();
        initPlan.set("name", model.getValue("name"));
        initPlan.set("number", model.getValue("number"));
        initPlan.set("startdate", model.getValue("startdate"));
        initPlan.set("enddate", model.getValue("enddate"));
        Object planPerson = model.getValue("planperson");

        if (planPerson instanceof DynamicObject) {
            initPlan.set("planperson", ((DynamicObject) planPerson).getPkValue());
        } else {
            initPlan.set("planperson", planPerson);
        }

        initPlan.set("datarange", model.getValue("datarange"));
        initPlan.set("sourcesystem", model.getValue("sourcesystem"));
        initPlan.set("industrytype", model.getValue("industrytype"));
        String configMode = initPlan.getString("configmode");
        if (AppConstants.CONFIG_MODE_LIST.contains(configMode)) {
            planImplItemEntryValSetter(initPlan);
        }
        cacheInitPlanMap.put(lastTimeSelectNodeId, initPlan);
        insertOrUpdateCacheInitPlanMap(cacheInitPlanMap);
    }

    /**
     * 初始化实施计划相关，实施项子分录赋值
     *
     * @param initPlan 初始化实施计划
     */
    private void planImplItemEntryValSetter(DynamicObject initPlan) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObjectCollection planImplItemEntry = initPlan.getDynamicObjectCollection("itementryentity");
        DynamicObjectCollection interfaceImplItemEntry = model.getEntityEntity("entryentity");
        Map<Long, DynamicObject> planImplItemEntryMap = planImplItemEntry.stream().filter(impl -> impl.getDynamicObject("implitem") != null)
                .collect(Collectors.toMap(impl -> impl.getDynamicObject("implitem").getLong("id"), impl -> impl));
        interfaceImplItemEntry.stream().filter(impl -> impl.getDynamicObject("implitem") != null).forEach(impl -> {
            DynamicObject implItem = impl.getDynamicObject("implitem");
            DynamicObject planImplItem = planImplItemEntryMap.get(implItem.getLong("id"));
            if (planImplItem == null) {
                planImplItem = planImplItemEntry.addNew();
                planImplItem.set("implitem", implItem);
                planImplItem.set("itemname", implItem.getLocaleString("name"));
                planImplItem.set("impltype", implItem.getString("impltype"));
                planImplItem.set("implsubtype", implItem.getString("implsubtype"));
                planImplItem.set("implgroup", implItem.getDynamicObject("group"));
                planImplItem.set("implbizsubarea", implItem.getDynamicObject("bizsubarea"));
                planImplItem.set("usescene", implItem.getString("usescene"));
                planImplItem.set("entityobjscope", implItem.getDynamicObject("entityobjscope"));
                planImplItem.set("mulfrontimpl", impl.getDynamicObjectCollection("mulfrontimpl"));
            }
            planImplItem.set("isskip", impl.getBoolean("isskip"));
            planImplItem.set("skipreason", impl.getLocaleString("skipreason"));
            DynamicObject execPerson = impl.getDynamicObject("executeperson");
            if (execPerson instanceof DynamicObject) {
                planImplItem.set("executeperson", execPerson.getPkValue());
            } else {
                planImplItem.set("executeperson", execPerson);
            }
            planImplItem.set("isdataverify", impl.getBoolean("isdataverify"));
            DynamicObject verifyPerson = impl.getDynamicObject("verifyperson");
            if (verifyPerson instanceof DynamicObject) {
                planImplItem.set("verifyperson", verifyPerson.getPkValue());
            } else {
                planImplItem.set("verifyperson", verifyPerson);
            }
        });
    }

    /**
     * 初始化实施项计划界面数据，initPlan 即为 cache 缓存中提取出来的单个计划缓存的值
     *
     * @param initPlan 初始化实施计划
     */
    private void initInterfacePlanInfo(DynamicObject initPlan) {
        IDataModel model = getModel();
        model.setValue("number", initPlan.getString("number"));
        model.setValue("group", initPlan.getDynamicObjectCollection("group"));
        model.setValue("bizsubarea", initPlan.getDynamicObjectCollection("bizsubarea"));
        Object planPerson = initPlan.get("planperson");
        if (planPerson instanceof DynamicObject) {
            model.setValue("planperson", ((DynamicObject) planPerson).getPkValue());
        } else {
            model.setValue("planperson", planPerson);
        }
        model.setValue("datarange", initPlan.getLocaleString("datarange"));
        model.setValue("layer", initPlan.getInt("layer"));
        model.beginInit();
        model.setValue("name", initPlan.getLocaleString("name"));
        model.setValue("startdate", initPlan.getDate("startdate"));
        model.setValue("enddate", initPlan.getDate("enddate"));
        model.endInit();

        DynamicObject masterPlan = getCacheInitPlanMap().get(getPageCache().get(CACHE_ROOTNODEID));
        model.setValue("sourcesystem", masterPlan.getDynamicObject("sourcesystem"));
        model.setValue("industrytype", masterPlan.getDynamicObject("industrytype"));


        // 根据 configMode 来进行可视化页面区域的填充
        String configMode = initPlan.getString("configmode");
        model.setValue("configmode", configMode);
        getView().updateView(PLAN_INFO_PANEL);
        if (AppConstants.CONFIG_MODE_LIST.contains(configMode)) {
            getView().setVisible(Boolean.TRUE, "implitementrypanel");
            getView().setVisible(Boolean.FALSE, "tippanel");
            initInterfaceImplItemEntry(initPlan);
        } else {
            getView().setVisible(Boolean.FALSE, "implitementrypanel");
            getView().setVisible(Boolean.TRUE, "tippanel");
        }
    }

    /**
     * implitementrypanel 初始化实施项子分录
     *
     * @param initPlan 初始化实施计划
     */
    private void initInterfaceImplItemEntry(DynamicObject initPlan) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObjectCollection implItemEntry = initPlan.getDynamicObjectCollection("itementryentity");
        if (CollectionUtils.isEmpty(implItemEntry)) {
            model.deleteEntryData("entryentity");
            return;
        }
        getModel().beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", null, implItemEntry.size());

        List<DynamicObject> implItemEntryList = implItemEntry.stream().sorted(Comparator.comparing(item -> item.getDynamicObject("implitem").getLong("listseq"))).collect(Collectors.toList());
        implItemEntryList.forEach(implItem -> {
            int index = implItemEntryList.indexOf(implItem);
            model.setValue("implitem", implItem.getDynamicObject("implitem"), index);
            model.setValue("itemname", implItem.getLocaleString("itemname"), index);
            model.setValue("impltype", implItem.getString("impltype"), index);
            model.setValue("implsubtype", implItem.getString("implsubtype"), index);
            model.setValue("implgroup", implItem.getDynamicObject("implgroup"), index);
            model.setValue("implbizsubarea", implItem.getDynamicObject("implbizsubarea"), index);
            model.setValue("usescene", implItem.getString("usescene"), index);
            model.setValue("entityobjscope", implItem.getDynamicObject("entityobjscope"), index);
            model.setValue("mulfrontimpl", implItem.getDynamicObjectCollection("mulfrontimpl"), index);
            model.setValue("isskip", implItem.getBoolean("isskip"), index);
            model.setValue("skipreason", implItem.getLocaleString("skipreason"), index);
            Object executePerson = implItem.get("executeperson");
            if (executePerson instanceof DynamicObject) {
                model.setValue("executeperson", ((DynamicObject) executePerson).getPkValue(), index);
            } else {
                model.setValue("executeperson", executePerson == null ? null : Long.parseLong(executePerson.toString()), index);
            }
            model.setValue("isdataverify", implItem.getBoolean("isdataverify"), index);
            Object verifyPerson = implItem.get("verifyperson");
            if (verifyPerson instanceof DynamicObject) {
                model.setValue("verifyperson", ((DynamicObject) verifyPerson).getPkValue(), index);
            } else {
                model.setValue("verifyperson", verifyPerson == null ? null : Long.parseLong(verifyPerson.toString()), index);
            }
        });
        getModel().endInit();
        getView().updateView("entryentity");
    }

    /**
     * 树的配置：可多选、显示根节点、不可拖拽
     */
    private void initTreeConfigure(TreeView treeView) {
        treeView.setMulti(true);
        treeView.setRootVisible(true);
        treeView.setDraggable(false);
        treeView.setDroppable(false);
    }


    /**
     * 模板缓存
     *
     * @return cacheInitPlan
     */
    private Map<String, DynamicObject> getCacheInitPlanMap() {
        return (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get(CACHE_INIT_PLAN));
    }

    /**
     * initPlanMap 实施计划模板 cache 保存与更新
     *
     * @param cacheInitPlanMap cacheInitPlanMap
     */
    private void insertOrUpdateCacheInitPlanMap(Map<String, DynamicObject> cacheInitPlanMap) {
        getPageCache().put(CACHE_INIT_PLAN, SerializationUtils.serializeToBase64(cacheInitPlanMap));
    }
}
