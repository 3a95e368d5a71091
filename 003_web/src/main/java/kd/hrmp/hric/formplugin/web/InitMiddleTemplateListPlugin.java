/*
 * Runs the list page for an initialization task's middle table. It filters and orders the rows,
 * and it shows, hides, enables or disables buttons from the task status, task type, leader and
 * source system held in the page's custom parameters. Before an operation runs, it is gated by
 * permission items, task status, the task leader and a cached progress flag. Validation, sync,
 * rollback, discard and source-system integration each run through a handle built from
 * getHandleInfo or getRollbackHandleInfo, often after a confirm box whose callback id brings
 * control back through confirmCallBack. After each run it writes the button name into the parent
 * view's custom parameters, invokes the parent's parentsonrel operation and disables its own
 * processing buttons.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IBaseConfigDomainService;
import kd.hrmp.hric.bussiness.domain.init.IInitTaskDomainService;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPromptboxDomainService;
import kd.hrmp.hric.bussiness.service.ImplItemListDaoHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskCountServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;
import kd.hrmp.hric.bussiness.service.common.FormService;
import kd.hrmp.hric.bussiness.service.task.handle.BizValidatePageHandle;
import kd.hrmp.hric.bussiness.service.task.handle.InitValidatePageHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.bussiness.service.task.handle.RollbackInitDataHandle;
import kd.hrmp.hric.bussiness.service.task.handle.SyncBizTablePageHandle;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.constants.InitMiddleTemplateConstants;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.common.util.InitOperationResultUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The platform calls the overridden hooks: setFilter before loading, afterBindData after binding,
 * beforeDoOperation and afterDoOperation around each button, and confirmCallBack and
 * closedCallBack when dialogs close. Instance fields such as rollbackCount carry state between
 * these calls within one plugin instance.
 */
public class InitMiddleTemplateListPlugin extends HRDataBaseList {

    /**
     * Fallback returned by getTaskId when the hrictaskid custom parameter is missing or zero.
     */
    private Long taskId = 123456789123456789L;

    /**
     * Read once per plugin instance. When true, beforeDoOperation skips every check,
     * invokeParentOperation returns at once, and setBtnEnable leaves the buttons as they are.
     */
    private final boolean isDevMode = ConfigurationUtil.getBoolean("hr.init.dev.mode", false);

    /**
     * Suffixed copies of the validation and sync buttons; setView hides only these when the task
     * status is B, so the unsuffixed keys stay visible.
     */
    private static List<String> btnListOne = Lists.newArrayList("bizvalidation1", "initvalidate1", "syncbiz1");

    /**
     * Format with three positional arguments: selected count, accepted count and rejected count.
     * For example, 10 selected rows with 3 rejected format as 10, 7, 3 in showConfirmMessage.
     */
    private String MID_TOP_TIPS = ResManager.loadKDString("\u5171%1$s\u6761\u6570\u636e\uff0c\u5e9f\u5f03\u6210\u529f%2$s\u6761\uff0c\u5e9f\u5f03\u5931\u8d25%3$s\u6761", "InitMiddleTemplateListPlugin_0", "hrmp-hric-formplugin");
    /**
     * Appended on a new line to both the partial-failure and the full-failure notifications in
     * showConfirmMessage.
     */
    private String MID_TOP_TIPS_THREE = ResManager.loadKDString("\u5931\u8d25\u539f\u56e0: \u4ec5\u53ef\u9009\u62e9\u9664\u4e86\u540c\u6b65\u6210\u529f\u3001\u66f4\u65b0\u4e3a\u5df2\u9a8c\u8bc1\u6210\u529f\u3001\u66f4\u65b0\u4e3a\u5df2\u5b8c\u6210\u6210\u529f3\u79cd\u72b6\u6001\u4ee5\u5916\u7684\u6570\u636e\u8fdb\u884c\u5e9f\u5f03", "InitMiddleTemplateListPlugin_10", "hrmp-hric-formplugin");
    private String MID_TOP_TIPS_TWO = ResManager.loadKDString("\u5e9f\u5f03\u5931\u8d25", "InitMiddleTemplateListPlugin_1", "hrmp-hric-formplugin");
    private String MID_SUC_TIPS = ResManager.loadKDString("\u5e9f\u5f03\u6210\u529f", "InitMiddleTemplateListPlugin_2", "hrmp-hric-formplugin");
    /**
     * This title and the content below are used by showTemplateDescription; the content is the
     * fallback body whenever no description can be found.
     */
    private String DESCRIPTION_TIP_TITLE = ResManager.loadKDString("\u6a21\u677f\u63cf\u8ff0", "InitMiddleTemplateListPlugin_11", "hrmp-hric-formplugin");
    private String DESCRIPTION_TIP_CONTENT = ResManager.loadKDString("\u6682\u65e0\u6570\u636e", "InitMiddleTemplateListPlugin_12", "hrmp-hric-formplugin");
    /**
     * Title of the message shown when starting a service flow or a data copy fails.
     */
    private String DI_TIPS = ResManager.loadKDString("\u6e90\u7cfb\u7edf\u96c6\u6210\u5931\u8d25", "InitMiddleTemplateListPlugin_15", "hrmp-hric-formplugin");
    /**
     * Operation keys that checkOperationAccess also lets through when the task exists with status
     * F.
     */
    private static final Set<String> ROLLBACK_PROCESSING_BTN_STATUS = ImmutableSet.of("retry", "rollback");
    /**
     * Set by doRollback and read afterwards by rollbackBySelect and the confirm texts in the same
     * request, so doRollback must run first.
     */
    private int rollbackCount = 0;
    /**
     * Custom parameter that openDiscardDetailPage puts on the child list; isShowDiscardDetailPage
     * reads it so setFilter keeps discarded rows on that page.
     */
    private static final String IS_SHOW_DISCARDDETAILPAGE = "isShowDiscardDetailPage";

    /**
     * Suffix of the cache key: parent page id, then current user id, then this text. For example,
     * page id "p1" and user 42 give "p142startprogress". A cached value of "true" means a progress
     * bar is running.
     */
    private static final String START_PROGRESS = "startprogress";

    /**
     * This and the two services below are looked up from ServiceFactory once, when the plugin is
     * constructed.
     */
    private IInitTaskDomainService iInitTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);

    private IMidTableDomainService iMidTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);
    private final IPromptboxDomainService iPromptboxDomainService = ServiceFactory.getService(IPromptboxDomainService.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        if(!isShowDiscardDetailPage()) {
            // hide discarded rows outside the discard detail page
            event.getQFilters().add(new QFilter("initstatus", "!=", OperateEnum.DISCARD.getSuccessStatus()));
            // Rows with higher batch numbers come first, and rows in the same batch keep ascending
            // id order.
            event.setOrderBy("initbatchnumber desc,id asc");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (isDevMode) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        if (!checkBosBtnPermission(formOperate.getOperateKey())) {
            args.setCancel(true);
            return;
        }
        if (!checkOperationAccess(formOperate.getOperateKey())) {
            getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c",
                "InitMiddleTemplateListPlugin_3", "hrmp-hric-formplugin"));
            args.setCancel(true);
            return;
        }
        // The parent view is needed by the discard path, which reads the middle table entity name
        // from the parent's page cache.
        IFormView formView = this.getView().getParentView();
        if (!checkPermission()) {
            args.setCancel(true);
            return;
        }

        // Uses the same key that afterBindData reads. An empty page id makes the key start with
        // the user id.
        String isStart = HricCacheUtils.get(getParentPageId() + RequestContext.get().getCurrUserId() + START_PROGRESS, String.class);
        // a progress bar is already running for this task
        if(HRStringUtils.isNotEmpty(isStart) && HRStringUtils.equals(isStart, "true") & InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.contains(formOperate.getOperateKey())){
            getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u5df2\u6709\u8fdb\u5ea6\u6761\u6b63\u5728\u6267\u884c","InitMiddleTemplateListPlugin_22","hrmp-hric-formplugin"));
            args.setCancel(true);
            return;
        }

        // Discard does all its work in updateDiscardForMiddleTable and then cancels the platform
        // operation. bizAgainConfirm below has no branch for "discard", so it changes nothing
        // more.
        if ("discard".equals(formOperate.getOperateKey())) {
            updateDiscardForMiddleTable(formView);
            args.setCancel(true);

        }
        // May cancel the operation to show a prompt. The work then runs from confirmCallBack only
        // if the user answers Yes.
        bizAgainConfirm(formOperate.getOperateKey(), args);
    }

    /**
     * Maps operation keys to a prompt operation code and a callback id: the bizvalidation pair to
     * B and promptbox_b, the syncbiz pair to C and promptbox_c, and rollback to A and promptbox_a.
     * Any other key gets no prompt.
     */
    private void bizAgainConfirm(String operateKey, BeforeDoOperationEventArgs args) {
        if (HRStringUtils.equals(operateKey, "bizvalidation")
            || HRStringUtils.equals(operateKey, "bizvalidation1")) {
            checkConfirmBox(args, "B", "promptbox_b");
        } else if (HRStringUtils.equals(operateKey, "syncbiz")
            || HRStringUtils.equals(operateKey, "syncbiz1")) {
            checkConfirmBox(args, "C", "promptbox_c");
        } else if (HRStringUtils.equals(operateKey, "rollback")) {
            checkConfirmBox(args, "A", "promptbox_a");
        }
    }

    private void checkConfirmBox(BeforeDoOperationEventArgs args, String op, String confirm) {
        // Loads the task with its implitemrel field. The prompt text is looked up by the pk of
        // that item's entityobjscope together with the operation code.
        final DynamicObject task = InitTaskServiceHelper.getTask("implitemrel", getTaskId());
        final String tip = iPromptboxDomainService.getTipByEntityAndOp(
            task.getDynamicObject("implitemrel").getDynamicObject("entityobjscope").getPkValue(), op);
        // no configured prompt: let the operation go on
        if (HRStringUtils.isEmpty(tip)) {
            return;
        }
        this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(confirm, this));
        // Cancelling here stops afterDoOperation for this click. The matching confirmCallBack
        // branch repeats the work on Yes. For rollback, that call to doRollback can show a second
        // confirm of its own.
        args.setCancel(true);
    }

    /**
     * Processing keys need one permission item on hric_inittask and view keys need another; every
     * other key passes. The processing set is checked first, so a key in both sets is checked only
     * against the processing item.
     */
    private boolean checkBosBtnPermission(String operateKey) {
        if (InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.contains(operateKey)) {
            return !InitPermHelper.hasNotPermission("4715a0df000000ac", getView(),
                "hric_inittask");
        }
        if (InitMiddleTemplateConstants.VIEW_PERMISSION_BTN_SET.contains(operateKey)) {
            return !InitPermHelper.hasNotPermission("47150e89000000ac", getView(),
                "hric_inittask");
        }
        return true;
    }

    /**
     * Non-processing keys always pass. A processing key passes when existTask finds the task with
     * status B, and retry or rollback also pass with status F. Every other processing key is
     * refused.
     */
    private boolean checkOperationAccess(String operateKey) {
        if (!InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.contains(operateKey)) {
            return true;
        }
        if (InitTaskServiceHelper.existTask(getTaskId(), "B")) {
            return true;
        }
        // retry and rollback are also allowed for tasks in status F
        return ROLLBACK_PROCESSING_BTN_STATUS.contains(operateKey) && InitTaskServiceHelper
            .existTask(getTaskId(), "F");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView formView = this.getView().getParentView();
        try {
            switch (args.getOperateKey()) {
                case "downloadtemp":
                    downloadExcelTemplate();
                    break;
                case "initimportdatasingle":
                case "initimportdata":
                    openImportPage();
                    break;
                case "initvalidate":
                case "initvalidate1":
                    doInitValidate();
                    // The parent receives the Donothing operation's display name, or an empty name
                    // for other sources, before parentsonrel runs in invokeParentOperation.
                    parentViewSetParameter(
                        args.getSource() instanceof Donothing ? ((Donothing)args.getSource()).getOperateName().getLocaleValue() : "");
                    invokeParentOperation(formView);
                    break;
                case "bizvalidation":
                case "bizvalidation1":
                    doBizValidation();
                    parentViewSetParameter(
                        args.getSource() instanceof Donothing ? ((Donothing)args.getSource()).getOperateName().getLocaleValue() : "");
                    invokeParentOperation(formView);
                    break;
                case "syncbiz":
                case "syncbiz1":
                    // Only opens a confirm box. The sync itself runs from confirmCallBack under
                    // the doSyncBizConfirm id.
                    doSyncBiz();
                    break;
                case "rollback":
                    doRollback();
                    break;
                case "templatedescription":
                    showTemplateDescription();
                    break;
                case "sourcesystemdi":
                    doDiService(args);
                    break;
                case "discarddetail":
                    openDiscardDetailPage();
                    break;
                case "batch_modify":
                    // The status check shows its own error text and returns false, in which case
                    // the batch modify form is not opened.
                    if(checkSelectStatus()){
                        openBatchModify(this.getSelectedRows().getPrimaryKeyValues(),(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId()));
                    }
                    break;
                // No extra work after an export; exportlist falls through to default.
                case "exportlist":
                default:
                    break;
            }
        } catch (KDHricException ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    private boolean checkSelectStatus() {
        // The service returns the literal text "true" when all selected rows may be
        // batch-modified, or otherwise an error text that is shown to the user as it is.
        String result = iMidTableDomainService.getMidTableDataStatusCheckResult(getMidTableNumber(), this.getSelectedRows().getPrimaryKeyValues());
        if(HRStringUtils.equals(result, "true")){
            return true;
        }else {
            this.getView().showErrorNotification(result);
        }
        return false;
    }

    /**
     * Opens the modal batch modify form with the selected primary keys and the middle table form
     * id. Its close callback id makes closedCallBack show any returned result page and then
     * refresh the list.
     */
    private void openBatchModify(Object[] primaryKeyValues,String dataFormId){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("hric_midbatchmodify");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("primaryKeys",primaryKeyValues);
        fsp.setCustomParam("dataFormId",dataFormId);
        CloseCallBack callBack = new CloseCallBack(this, "batch_modify_action_id");
        fsp.setCloseCallBack(callBack);
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }

    /**
     * Opens a modal list over the same middle table, filtered to this task. The custom flag makes
     * setFilter on that page skip the discard filter and the batch ordering, so discarded rows
     * appear.
     */
    private void openDiscardDetailPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hric_discarddetaillist");
        showParameter.setCaption(ResManager.loadKDString("\u5e9f\u5f03\u6570\u636e\u660e\u7ec6",  "InitMiddleTemplateListPlugin_21", "hrmp-hric-formplugin"));
        showParameter.setBillFormId(getMidTableNumber());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getListFilterParameter().setFilter(new QFilter("hrictaskid", "=", getTaskId()));
        showParameter.setCustomParam(IS_SHOW_DISCARDDETAILPAGE, true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("900px");
        styleCss.setHeight("600px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        getView().showForm(showParameter);
    }

    /**
     * Starts the integration service configured for the task's source system.
     */
    private void doDiService(AfterDoOperationEventArgs args) {
        // Reads the sourcesystem number and implItemID from the custom parameters, then picks the
        // DI entry whose source system number matches. The scheme must be enabled, and its
        // integrationservicetype decides whether a data copy or a service flow is started.
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        String sourceSystem = (String)customParamsMap.get("sourcesystem");
        DynamicObject dyc = ImplItemListDaoHelper.getImplItemDiEntityById(ConvertUtils.toLong(customParamsMap.get("implItemID")));
        DynamicObjectCollection dys = dyc.getDynamicObjectCollection("dientryentity");
        // findFirst takes the first matching entry, so later entries with the same source system
        // are ignored.
        Optional<DynamicObject> opDiScheme = dys.stream().filter(it -> {
            DynamicObject sourceSys = it.getDynamicObject("sourcesystem");
            if(HRStringUtils.equals(sourceSys.getString("number"), sourceSystem)) {
                return true;
            }
            return false;
        }).findFirst();
        if(!opDiScheme.isPresent()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u5339\u914d\u7684\u96c6\u6210\u670d\u52a1\uff0c\u8bf7\u5148\u53bb\u5173\u8054\u7684\u5b9e\u65bd\u9879\u57fa\u7840\u8d44\u6599\u914d\u7f6e\u3002",
                "InitMiddleTemplateListPlugin_14", "hrmp-hric-formplugin"));
            return;
        }

        DynamicObject diScheme = opDiScheme.get();
        DynamicObject doc = diScheme.getDynamicObject("discheme");
        // check that the integration service is enabled
        DynamicObject result =
            new HRBaseServiceHelper(diScheme.getString("integrationservicetype")).queryOne("enable,name,number", new QFilter("id", "=", Long.valueOf(doc.getLong("id"))));
        if(!HRStringUtils.equals(result.getString("enable"), "1")) {
            this.getView().showTipNotification(
                String.format(Locale.ROOT,
                    ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u5339\u914d\u7684\u96c6\u6210\u670d\u52a1\"%1$s\"\u72b6\u6001\u4e0d\u662f\u53ef\u7528\uff0c\u8bf7\u5148\u53bb\u542f\u7528\u3002",
                        "InitMiddleTemplateListPlugin_13", "hrmp-hric-formplugin"),
                    result.getLocaleString("name").getLocaleValue()));
            return;
        }
        String number = result.getString("number");
        // The task id is kept as text because handleDiParams puts it into the integration
        // parameters as a string.
        String taskId = customParamsMap.get("hrictaskid").toString();
        Long sourceSystemId = ConvertUtils.toLong(customParamsMap.get("hricsourcesystemid"));

        // A service type other than these two values starts nothing and shows no message.
        if(HRStringUtils.equals(diScheme.getString("integrationservicetype"), "isc_data_copy_trigger")) {
            handleStartupScheme(taskId, number, args, sourceSystemId);
        } else if(HRStringUtils.equals(diScheme.getString("integrationservicetype"), "isc_service_flow")){
            handleServiceFlow(taskId, number, args, sourceSystemId);
        }

    }

    /**
     * Starts a service flow with the scheme number and a one-element list holding the DI
     * parameters. Any exception is shown under DI_TIPS and ends the method before the count is
     * written. On success, the returned instance id goes to the parent as example_number.
     */
    private void handleServiceFlow(String taskId, String number, AfterDoOperationEventArgs args, Long sourceSystemId) {
        Long start = null;
        try {
            start =  (Long) HRMServiceHelper.invokeBizService("isc", "iscb","IscFlowService","start",
                new Object[] {number, new ArrayList<Object>() {{add(handleDiParams(taskId, sourceSystemId));}}});
        } catch (Exception e) {
            this.getView().showMessage(DI_TIPS, e.toString(), MessageTypes.Default);
            return;
        }

        // The task's run count is incremented only after the start call succeeds.
        saveTaskOpCount(ConvertUtils.toLong(taskId));

        parentViewSetParameter(
            args.getSource() instanceof Donothing ? ((Donothing)args.getSource()).getOperateName().getLocaleValue() : "");
        this.getView().getParentView().getFormShowParameter().setCustomParam("example_number", String.valueOf(start));
        invokeParentOperation(this.getView().getParentView());
    }

    /**
     * Calls the data copy service with the scheme number, the DI parameters and an empty map. The
     * result map's success flag decides between showing its msg and going on with the count and
     * the parent call.
     */
    private void handleStartupScheme(String taskId, String number, AfterDoOperationEventArgs args, Long sourceSystemId) {
        Map<String, Object> executeResult = (Map<String, Object>)HRMServiceHelper.invokeBizService("isc", "iscb",
            "ISCDataCopyService", "execute", new Object[] {number, handleDiParams(taskId, sourceSystemId), new HashMap<>()});
        if(!(Boolean)executeResult.get("success")) {
            this.getView().showMessage(DI_TIPS, executeResult.get("msg").toString(), MessageTypes.Default);
            return;
        }

        saveTaskOpCount(ConvertUtils.toLong(taskId));

        // The execution number is passed to the parent view as execution_number before
        // parentsonrel is invoked.
        String executionNumber = executeResult.get("execution_number").toString();
        parentViewSetParameter(
            args.getSource() instanceof Donothing ? ((Donothing)args.getSource()).getOperateName().getLocaleValue() : "");
        this.getView().getParentView().getFormShowParameter().setCustomParam("execution_number", executionNumber);
        invokeParentOperation(this.getView().getParentView());
    }

    /**
     * Builds the fields stamped on the rows written by the integration: status A, the task id as
     * text, the source system id and a batch number.
     */
    private Map<String, Object> handleDiParams(String taskId, Long sourceSystemId) {
        Map<String, Object> params = new HashMap<>();
        params.put("initstatus", "A");
        params.put("hrictaskid", taskId);
        // SimpleDateFormat uses the JVM's default time zone. With the separators removed, the
        // pattern leaves 17 digits (4+2+2+2+2+2+3), so the batch number is 19 characters long.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // batch number: "DI" followed by the timestamp digits
        params.put("initbatchnumber",
            "DI" + dateStr.replace("-", "").replace(":", "").replace(" ", "").replace(".", ""));
        params.put("hricsourcesystemid", sourceSystemId);
        return params;
    }

    /**
     * Follows task, then implitemrel, then initimporttemplat, and reloads the template by id. The
     * fallback text is shown when there is no task id parameter (nothing is shown), no template,
     * no reloaded template or an empty description.
     */
    private void showTemplateDescription() {
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("hrictaskid");
        if (null == taskId) {
            return;
        }

        DynamicObject task = InitTaskServiceHelper.getTask(taskId);
        DynamicObject tempLate = task.getDynamicObject("implitemrel").getDynamicObject("initimporttemplat");
        if(null == tempLate) {
            this.getView().showMessage(DESCRIPTION_TIP_TITLE, DESCRIPTION_TIP_CONTENT, MessageTypes.Default);
            return;
        }

        DynamicObject resultTempLate = InitTemplateServiceHelper.getInitTemplateByTemplateID(tempLate.getLong("id"));
        if(null == resultTempLate) {
            this.getView().showMessage(DESCRIPTION_TIP_TITLE, DESCRIPTION_TIP_CONTENT, MessageTypes.Default);
            return;
        }

        ILocaleString description = resultTempLate.getLocaleString("description");
        // A null description and an empty locale value both count as empty.
        boolean emptyDesc = null == description || (null != description && HRStringUtils.isEmpty(description.getLocaleValue()));
        if(emptyDesc) {
            this.getView().showMessage(DESCRIPTION_TIP_TITLE, DESCRIPTION_TIP_CONTENT, MessageTypes.Default);
            return;
        }

        this.getView().showMessage(DESCRIPTION_TIP_TITLE, description.getLocaleValue(), MessageTypes.Default);
    }

    /**
     * Marks the selected middle table rows as discarded where their status allows it.
     */
    private void updateDiscardForMiddleTable(IFormView formView) {
        // Example: of 5 selected rows, 2 have a status in the DISCARD handle list. Those 2 go to
        // errorMids and are left unchanged, while the other 3 are set to the DISCARD success
        // status and saved together.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> middleTableIds = selectedRows.stream().map(it -> (Long) it.getPrimaryKeyValue()).collect(Collectors.toList());

        // The entity name comes from the parent view's page cache, not from this list's bill form
        // id.
        String entityCode = formView.getPageCache().get("mid_table_entityname");
        DynamicObject[] midList = InitMidTableServiceHelper.queryPageCollection(entityCode, new QFilter("id", "in", middleTableIds).toArray());
        List<DynamicObject> execMids = new ArrayList<>(midList.length);
        List<DynamicObject> errorMids = new ArrayList<>(midList.length);
        Arrays.asList(midList).forEach(mid -> {
            String status = mid.getString("initstatus");
            if (OperateEnum.DISCARD.getHandleStatusList().contains(status)) {
                errorMids.add(mid);
            } else {
                mid.set("initstatus", OperateEnum.DISCARD.getSuccessStatus());
                execMids.add(mid);
            }
        });

        // Nothing is saved when every row was rejected, but showConfirmMessage still reports the
        // result.
        if (!CollectionUtils.isEmpty(execMids)) {
            InitMidTableServiceHelper.updateMidForDisuse(execMids, entityCode);
        }

        showConfirmMessage(selectedRows, errorMids, execMids);
    }

    /**
     * Picks one of three messages. With no rejected rows, including an empty selection, it shows
     * success and refreshes. A mix of results shows counts plus the reason and refreshes. When
     * everything was rejected it shows failure plus the reason and does not refresh.
     */
    private void showConfirmMessage(ListSelectedRowCollection selectedRows, List<DynamicObject> errorMids, List<DynamicObject> execMids) {
        IFormView formView = this.getView().getParentView();
        if (CollectionUtils.isEmpty(errorMids)) {
            formView.showTipNotification(MID_SUC_TIPS);
            this.getView().invokeOperation("refresh");
        } else if (!CollectionUtils.isEmpty(errorMids) && !CollectionUtils.isEmpty(execMids)) {
            formView.showTipNotification(
                String.format(Locale.ROOT, MID_TOP_TIPS, selectedRows.size(), selectedRows.size() - errorMids.size(), errorMids.size()) + "\n"
                    + MID_TOP_TIPS_THREE);
            this.getView().invokeOperation("refresh");
        } else if (CollectionUtils.isEmpty(execMids)) {
            formView.showTipNotification(StringUtils.join(new String[] {MID_TOP_TIPS_TWO, MID_TOP_TIPS_THREE}, "\n"));
        }
        // The tips were raised on the parent view, so its pending actions are sent along with this
        // view's response.
        this.getView().sendFormAction(formView);
    }

    /**
     * Only the task leader may run operations on the task.
     */
    private boolean checkPermission() {
        // With no hrictaskid parameter the check is skipped and the operation is allowed.
        // Otherwise the task's taskleader id must equal the current user id.
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("hrictaskid");
        if (null != taskId) {
            DynamicObject task = InitTaskServiceHelper.getTask(taskId);
            long currId = UserServiceHelper.getCurrentUserId();
            if(task.getDynamicObject("taskleader").getLong("id") != currId) {
                this.getView().showTipNotification(ResManager.loadKDString("\u975e\u5f53\u524d\u4efb\u52a1\u8d1f\u8d23\u4eba, \u4e0d\u80fd\u8fdb\u884c\u6b64\u64cd\u4f5c",
                    "InitMiddleTemplateListPlugin_4", "hrmp-hric-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the parent's parentsonrel operation and pushes the parent's actions out with this
     * response. It then disables every processing button here, so a second run cannot start before
     * the page is bound again.
     */
    private void invokeParentOperation(IFormView formView) {
        if (isDevMode) {
            return;
        }
        formView.invokeOperation("parentsonrel");
        this.getView().sendFormAction(formView);
        String[] cacheOpKeys =
            InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.toArray(new String[InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.size()]);
        this.getView().setEnable(Boolean.FALSE, cacheOpKeys);
    }

    @Override
    public void afterBindData(EventObject event) {
        // Visibility is set first, then enablement. The progress check last can only disable
        // buttons further.
        super.afterBindData(event);
        setBtnView();
        setBtnEnable();

        String isStart = HricCacheUtils.get(getParentPageId() + RequestContext.get().getCurrUserId() + START_PROGRESS, String.class);
        // disable processing buttons while a progress bar is running
        if(HRStringUtils.isNotEmpty(isStart) && HRStringUtils.equals(isStart, "true")){
            String[] cacheOpKeys =
                InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.toArray(new String[InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.size()]);
            this.getView().setEnable(Boolean.FALSE, cacheOpKeys);
        }
    }

    /**
     * A non-empty mutex parameter disables all processing buttons. Otherwise the taskleader
     * parameter is accepted as a Long or an Integer; any other type or a missing value stays 0.
     * For example, taskleader Integer 1001 with current user 1001 keeps the buttons enabled.
     */
    private void setBtnEnable() {
        if (isDevMode) {
            return;
        }
        Object mutex = Optional.ofNullable(getView().getFormShowParameter().getCustomParams().get("mutex")).orElse("");
        if (ObjectUtils.isNotEmpty(mutex)) {
            String[] cacheOpKeys =
                InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.toArray(new String[InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.size()]);
            this.getView().setEnable(Boolean.FALSE, cacheOpKeys);
            return;
        }
        Object obj = getView().getFormShowParameter().getCustomParams().get("taskleader");
        long taskLeader = 0;
        if (obj instanceof Long) {
            taskLeader = (Long)obj;
        }
        if (obj instanceof Integer) {
            taskLeader = ((Integer)obj).longValue();
        }
        // only the task leader may use the processing buttons
        if (taskLeader != RequestContext.get().getCurrUserId()) {
            String[] cacheOpKeys =
                InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.toArray(new String[InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.size()]);
            this.getView().setEnable(Boolean.FALSE, cacheOpKeys);
        }
    }

    private void setBtnView() {
        // Checks the same setting that isDevMode reads.
        if (ConfigurationUtil.getBoolean("hr.init.dev.mode", false)) {
            return;
        }
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        if(ObjectUtils.isNotEmpty(customParamsMap)) {
            String taskStatus = (String)customParamsMap.get("taskstatus");
            // A switch on a null String throws NullPointerException, so a missing status is turned
            // into an empty string, which falls to the default case in setView.
            if(Objects.isNull(taskStatus)) {
                taskStatus = "";
            }
            Long taskId = (Long)customParamsMap.get("hrictaskid");
            String taskType = (String)customParamsMap.get("tasktype");
            setView(taskStatus, taskId, taskType);
            String sourceSystem = (String)customParamsMap.get("sourcesystem");
            // Without a source system, the integration button is hidden; with one, single-row
            // import is hidden instead.
            if(HRStringUtils.isEmpty(sourceSystem)) {
                this.getView().setVisible(false, "sourcesystemdi");
            } else {
                this.getView().setVisible(false, "initimportdatasingle");
            }
        }
    }

    /**
     * Task type C hides every import and processing button whatever the status. Status A or E
     * keeps only downloadtemp among the listed keys, and hides it too when the item's
     * initfordatasource is B. C or D hide every listed key. B hides only the suffixed copies. F
     * keeps retry and rollback. Any other status changes nothing.
     */
    private void setView(String taskStatus, Long taskId, String taskType) {
        if (HRStringUtils.equals(taskType, "C")) {
            getView().setVisible(Boolean.FALSE, new String[] {"downloadtemp", "initimportdatasingle", "initvalidate", "bizvalidation", "syncbiz", "retry",
                    "rollback", "bizvalidation1", "initvalidate1", "syncbiz1", "discard", "sourcesystemdi","batch_modify"});
            return;
        }
        switch (taskStatus) {
            case "A":
            case "E":
                getView().setVisible(Boolean.FALSE, new String[] {"initimportdatasingle", "initvalidate", "bizvalidation", "syncbiz", "retry", "rollback",
                    "bizvalidation1", "initvalidate1", "syncbiz1", "discard", "sourcesystemdi","batch_modify"});
                // If the task cannot be found, downloadtemp stays visible.
                DynamicObject taskTmp = InitTaskServiceHelper.getTask(taskId);
                if(ObjectUtils.isNotEmpty(taskTmp)) {
                    String dataSource = taskTmp.getDynamicObject("implitemrel").getString(
                        "initfordatasource");
                    if(HRStringUtils.equals("B", dataSource)) {
                        getView().setVisible(Boolean.FALSE, new String[] {"downloadtemp"});
                    }
                }
                break;
            case "C":
            case "D":
                getView().setVisible(Boolean.FALSE, new String[] {"downloadtemp", "initimportdatasingle", "initvalidate", "bizvalidation", "syncbiz", "retry",
                    "rollback", "bizvalidation1", "initvalidate1", "syncbiz1", "discard", "sourcesystemdi","batch_modify"});
                break;
            case "B":
                DynamicObject task = InitTaskServiceHelper.getTask(taskId);
                if(ObjectUtils.isNotEmpty(task)) {
                    getView().setVisible(Boolean.FALSE, btnListOne.toArray(new String[0]));
                }
                break;
            case "F":
                getView().setVisible(Boolean.FALSE, new String[] {"downloadtemp", "initimportdatasingle", "initvalidate", "bizvalidation", "syncbiz",
                        "bizvalidation1", "initvalidate1", "syncbiz1", "discard", "sourcesystemdi","batch_modify"});
                break;
            default:
                break;
        }
    }

    private void doSyncBiz() {
        this.getView().showConfirm(
            ResManager.loadKDString("\u540c\u6b65\u64cd\u4f5c\u5c06\u4f1a\u628a\u521d\u59cb\u5316\u6821\u9a8c\u6210\u529f\u548c\u4e1a\u52a1\u6821\u9a8c\u6210\u529f\u7684\u6570\u636e\u5199\u5165\u5230\u4e1a\u52a1\u8868\u4e2d\uff0c\u8bf7\u786e\u5b9a\u662f\u5426\u540c\u6b65\uff1f",
                "InitMiddleTemplateListPlugin_5", "hrmp-hric-formplugin"),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("doSyncBizConfirm", this));
    }

    private void doRollback() {
        // The count is taken from the middle table with the task id and rollback statuses. Zero
        // eligible rows stops the rollback with an error. Partial rollback is allowed only when
        // the base config permits selection and rows are selected. Both confirm branches return
        // through doRollbackConfirm, which rolls back the whole task.
        List<Long> selectedIdList =
            ((IListView)this.getView()).getSelectedRows().stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
        IBaseConfigDomainService iBaseConfigDomainService = ServiceFactory.getService(IBaseConfigDomainService.class);
        boolean isCanRollbackSelect = iBaseConfigDomainService.isCanRollbackSelect(getTaskId());
        // Example: selection allowed and 8 rows selected, 5 of them in rollback statuses, gives 5.
        // With selection not allowed, the count covers every eligible row of the task.
        rollbackCount = getRollBackCount(selectedIdList, isCanRollbackSelect);
        if (rollbackCount <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("\u6ca1\u6709\u540c\u6b65\u6210\u529f\u548c\u66f4\u65b0\u4e3a\u5df2\u9a8c\u8bc1\u6210\u529f\u7684\u6570\u636e",
                "InitMiddleTemplateListPlugin_9", "hrmp-hric-formplugin"));
            return;
        }

        // partial rollback only when the task allows selecting rows; otherwise offer a full rollback
        if (isCanRollbackSelect && !CollectionUtils.isEmpty(selectedIdList)) {
            rollbackBySelect(selectedIdList);
        } else if (!isCanRollbackSelect && !CollectionUtils.isEmpty(selectedIdList)) {
            // Only the Yes button's caption is replaced. The dialog still routes through the
            // full-rollback callback.
            Map<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(16);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u5168\u90e8\u56de\u6eda", "InitMiddleTemplateListPlugin_19", "hrmp-hric-formplugin"));
            this.getView().showConfirm(String.format(Locale.ROOT,
                ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u6682\u4e0d\u652f\u6301\u9009\u62e9\u90e8\u5206\u6570\u636e\u8fdb\u884c\u56de\u6eda\uff0c\u53ea\u80fd\u8fdb\u884c\u5168\u90e8\u56de\u6eda\uff0c\u662f\u5426\u8981\u5168\u90e8\u56de\u6eda\uff1f",
                    "InitMiddleTemplateListPlugin_20", "hrmp-hric-formplugin"),
                rollbackCount), StringUtils.EMPTY, MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("doRollbackConfirm", this), btnNameMaps);
        } else {
            this.getView().showConfirm(String.format(Locale.ROOT,
                ResManager.loadKDString("\u5f53\u524d\u64cd\u4f5c\u5c06\u4f1a\u5220\u9664\u4e1a\u52a1\u8868\u4e2d\u672c\u6b21\u4efb\u52a1\u540c\u6b65\u7684%1$s\u6761\u6570\u636e\uff0c\u8bf7\u786e\u5b9a\u662f\u5426\u7ee7\u7eed\uff1f",
                    "InitMiddleTemplateListPlugin_6", "hrmp-hric-formplugin"),
                rollbackCount), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("doRollbackConfirm", this));
        }

    }

    private void rollbackBySelect(List<Long> selectedIdList) {
        // More than 5000 selected rows are refused outright.
        if (selectedIdList.size() > 5000) {
            getView().showErrorNotification(ResManager.loadKDString("\u9009\u62e9\u90e8\u5206\u6570\u636e\u56de\u6eda\uff0c\u4e00\u6b21\u6700\u591a\u9009\u62e95000\u6761", "InitMiddleTemplateListPlugin_16", "hrmp-hric-formplugin"));
            return;
        }
        // Selecting more rows than are eligible only raises a tip; the rollback goes on with the
        // eligible rows. For example, with 8 selected and 5 eligible, 5 ids are rolled back.
        if (selectedIdList.size() > rollbackCount) {
            getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u56de\u6eda\u540c\u6b65\u6210\u529f\u3001\u66f4\u65b0\u4e3a\u5df2\u9a8c\u8bc1\u6210\u529f\u7684\u6570\u636e\uff0c\u540c\u65f6\u5c06\u9009\u4e2d\u7684\u8fd92\u79cd\u72b6\u6001\u7684\u6570\u636e\u8fdb\u884c\u6570\u636e\u56de\u6eda\u64cd\u4f5c",
                "InitMiddleTemplateListPlugin_17", "hrmp-hric-formplugin"));
        }
        rollbackAll(getRollbackHandleInfo(selectedIdList));
    }

    /**
     * Counts the rows that can be rolled back, limited to the selection when partial rollback is allowed.
     */
    private int getRollBackCount(List<Long> selectedIdList, boolean isCanRollbackSelect) {
        QFilter qFilter = getNormalQFilter();
        // Without the id filter, the count covers every row of the task in a rollback status.
        if (isCanRollbackSelect && !CollectionUtils.isEmpty(selectedIdList)) {
            qFilter.and(new QFilter("id", "in", selectedIdList));
        }
        return InitMidTableServiceHelper.queryCount(getMidTableNumber(), qFilter.toArray());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (HRStringUtils.equals(evt.getCallBackId(), "doSyncBizConfirm") && MessageBoxResult.Yes.equals(evt.getResult())) {
            doSyncBizConfirm();
        } else if (HRStringUtils.equals(evt.getCallBackId(), "doRollbackConfirm") && MessageBoxResult.Yes.equals(evt.getResult())) {
            rollbackAll(getHandleInfo());
        } else if (HRStringUtils.equals(evt.getCallBackId(), "promptbox_b") && MessageBoxResult.Yes.equals(evt.getResult())) {
            doBizValidation();
            // The parent gets a fixed localized button name here, since the Donothing operation
            // name from the cancelled click is not available.
            parentViewSetParameter(ResManager.loadKDString("\u4e1a\u52a1\u6821\u9a8c", "InitTaskFormPlugin_4", "hrmp-hric-formplugin"));
            invokeParentOperation(this.getView().getParentView());
        } else if (HRStringUtils.equals(evt.getCallBackId(), "promptbox_c") && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Goes straight to the sync and skips the extra confirm that doSyncBiz would show.
            doSyncBizConfirm();
        } else if (HRStringUtils.equals(evt.getCallBackId(), "promptbox_a") && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Restarts the rollback decision. doRollback may then run a partial rollback or show
            // its own confirm.
            doRollback();
        }
    }

    private void doSyncBizConfirm() {
        // The button name is written before the handle runs, so it is in place when parentsonrel
        // is invoked afterwards.
        parentViewSetParameter(ResManager.loadKDString("\u540c\u6b65\u6570\u636e", "InitMiddleTemplateListPlugin_7", "hrmp-hric-formplugin"));
        new SyncBizTablePageHandle(getHandleInfo()).handle();
        invokeParentOperation(this.getView().getParentView());
    }

    /**
     * Serves both a full rollback, with the handle info from getHandleInfo, and a partial one,
     * with the selected ids from getRollbackHandleInfo.
     */
    private void rollbackAll(MidTableHandleInfo handleInfo) {
        parentViewSetParameter(ResManager.loadKDString("\u6570\u636e\u56de\u6eda", "InitMiddleTemplateListPlugin_8", "hrmp-hric-formplugin"));
        // a parent task also rolls back the entities of its sub tasks
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        // The parent flag is read through ConvertUtils.toBoolean.
        if (ConvertUtils.toBoolean(customParamsMap.get("parent"))) {
            Long parentId = ConvertUtils.toLong(customParamsMap.get("parentid"));
            handleInfo.setEntityTaskIdMapping(iInitTaskDomainService.getSonTaskEntityNumberMap(parentId));
        }
        new RollbackInitDataHandle(handleInfo).handle();
        invokeParentOperation(this.getView().getParentView());
    }

    /**
     * Passes the running operation's button name to the parent view.
     *
     * @param btnName button name
     */
    private void parentViewSetParameter(String btnName) {
        // Both values are written before every invokeParentOperation call in this class, so the
        // parent finds them when parentsonrel runs.
        this.getView().getParentView().getFormShowParameter().setCustomParam("btnname", btnName);
        this.getView().getParentView().getFormShowParameter().setCustomParam("current_operate_type", "B");
    }

    private void doInitValidate() {
        new InitValidatePageHandle(getHandleInfo()).handle();
    }

    private void doBizValidation() {
        new BizValidatePageHandle(getHandleInfo()).handle();
    }

    /**
     * Carries no id list, so the handle works on the task's whole middle table. Each call builds a
     * new callback object with a new string id.
     */
    public MidTableHandleInfo getHandleInfo() {
        return new MidTableHandleInfo(getTaskId(), getMidTableNumber(), buildCallBackBo());
    }

    /**
     * Builds the handle info for rolling back the selected rows.
     *
     * @param selectedIdList selected row ids
     */
    public MidTableHandleInfo getRollbackHandleInfo(List<Long> selectedIdList) {
        // The requery keeps only those selected ids that belong to this task and are still in a
        // rollback status. The handle receives that narrower list.
        String midTableNumber = getMidTableNumber();
        QFilter qFilter = getNormalQFilter();
        qFilter.and(new QFilter("id", "in", selectedIdList));
        DynamicObject[] data = InitMidTableServiceHelper.queryPageCollection(midTableNumber, "id", qFilter.toArray());
        return new MidTableHandleInfo(getTaskId(), midTableNumber, buildCallBackBo(),
            Arrays.stream(data).map(dyn -> dyn.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * Returns a new filter on each call. The and() calls made by callers therefore change only
     * their own copy.
     */
    private QFilter getNormalQFilter() {
        QFilter qFilter = new QFilter("hrictaskid", "=", getTaskId());
        qFilter.and(new QFilter("initstatus", "in", OperateEnum.ROLLBACK.getHandleStatusList()));
        return qFilter;
    }

    /**
     * The number has the form task id, "-middleOp"; for example, task 1001 gives "1001-middleOp".
     * The other values are a new string id and the fixed callback key
     * "middle.callback.class.operation".
     */
    private ExecTaskCallbackBo buildCallBackBo() {
        Map<String, Object> param = new HashMap<>();
        param.put("taskId", getTaskId());
        StringBuilder number = new StringBuilder();
        number.append(getTaskId()).append("-").append("middleOp");
        return new ExecTaskCallbackBo(number.toString(), ID.genStringId(), "middle.callback.class.operation", param);
    }

    private void downloadExcelTemplate() {
        InitTemplateServiceHelper.downloadTempExcel(getMidTableNumber(), this.getView());
    }

    private long getTaskId() {
        // The parameter is cast to Long, so a parameter of another type throws ClassCastException.
        // Missing or 0 falls back to the taskId field.
        long taskId = Optional.of(this.getView()).map(IFormView::getFormShowParameter)
            .map(it -> it.getCustomParam("hrictaskid")).map(it -> (Long)it).orElseGet(() -> 0L);
        return taskId == 0 ? this.taskId : taskId;
    }

    /**
     * Returns an empty string when pageId is missing, so the progress cache key then starts with
     * the user id.
     */
    private String getParentPageId() {
        return Optional.of(this.getView()).map(IFormView::getFormShowParameter)
            .map(it -> it.getCustomParam("pageId")).map(it -> (String)it).orElseGet(() -> "");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (HRStringUtils.equals(event.getActionId(), "refresh")) {
            this.getView().invokeOperation("refresh");
        } else if("batch_modify_action_id".equals(event.getActionId())) {
            Object returnData = event.getReturnData();
            if(returnData != null && StringUtils.isNotEmpty(returnData.toString())){
                FormShowParameter parameters = InitOperationResultUtils.getShowOperationResultPageParameter(returnData.toString());
                if(parameters != null){
                    this.getView().showForm(parameters);
                }
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Opens the excel import page.
     */
    private void openImportPage() {
        // Gives the import form this list's app ids, its bill form id as the target and permission
        // entity, the import plugin class name and the task id. Its close callback reloads the
        // list through closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hric_initimportstart");
        IFormView view = this.getView();
        ListShowParameter formShowParameter = (ListShowParameter)view.getFormShowParameter();
        showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
        showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
        showParameter.setCustomParam("BillFormId", formShowParameter.getBillFormId());
        showParameter.setCustomParam("OperateKey", "initimportdata");
        showParameter.setCustomParam("ImportPlugin", "kd.hrmp.hric.formplugin.web.HRICInitImportPlugin");
        showParameter.setCustomParam("RealPermissionEntityId", formShowParameter.getBillFormId());
        showParameter.setCustomParam("ListName", formShowParameter.getCustomParam("ListName"));
        showParameter.setCustomParam("hrictaskid", this.getTaskId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Removes the entity name from the export file name.
     *
     * @param e export event
     */
    public void beforeExportFile(BeforeExportFileEvent e) {
        // String.replaceAll treats the entity name as a regular expression and removes every
        // match. For example, "Foo_list.xlsx" with entity name "Foo" becomes "_list.xlsx".
        e.setFileName(e.getFileName().replaceAll(e.getMainEntityType().getName(), ""));
    }

    /**
     * A null or empty initerrormsg cell is rendered without a link, so billListHyperLinkClick is
     * reached only for rows that have an error message.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        String msg = rowData.getString("initerrormsg");
        if (Objects.isNull(msg) || msg.length() == 0) {
            e.getNoLinkKey().add("initerrormsg");
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // show the error message in a large text form instead of the default link action
        args.setCancel(true);
        openLargeMsgForm(args);
    }

    private void openLargeMsgForm(HyperLinkClickArgs args) {
        // Always opens the initerrormsg field of the focused row, whichever link was clicked.
        BillList source = (BillList)args.getHyperLinkClickEvent().getSource();
        FormService.getInstance().openLargeText(source.getEntityId(), "initerrormsg", this.getView(),
            source.getFocusRowPkId());
    }

    /**
     * Creates the hric_taskopcount record with count 1 on the first start, and otherwise adds one;
     * for example, 3 becomes 4. Called only after an integration start succeeds.
     */
    private void saveTaskOpCount(Long taskId) {
        DynamicObject taskOpCountObj = InitTaskCountServiceHelper.getByTaskId(taskId);
        if(HRObjectUtils.isEmpty(taskOpCountObj)) {
            taskOpCountObj = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_taskopcount"));
            taskOpCountObj.set("inittaskid", taskId);
            taskOpCountObj.set("introductioncount", 1);
        } else {
            taskOpCountObj.set("introductioncount", taskOpCountObj.getInt("introductioncount") + 1);
        }
        InitTaskCountServiceHelper.saveOne(taskOpCountObj);
    }

    private boolean isShowDiscardDetailPage() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Optional.of throws NullPointerException on a null argument. A missing flag gives false,
        // which makes setFilter apply the discard filter.
        return (Boolean)Optional.of(showParameter)
            .map(parameter -> (Boolean)parameter.getCustomParam(IS_SHOW_DISCARDDETAILPAGE)).orElse(false);
    }

    private String getMidTableNumber() {
        // The list's bill form id is the middle table entity, used for counts, queries, handle
        // info and the template download. The cast requires that the page was opened as a list.
        return ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
    }

}
