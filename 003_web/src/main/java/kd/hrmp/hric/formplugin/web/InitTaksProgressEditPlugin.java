/*
 * Drives the progress view of an initialization task. It embeds a list of the task's middle-table
 * rows, starts a polled progress bar when an operation begins, and reports when that operation
 * ends. Input arrives in custom parameters of the show parameter: a Base64-serialized task and a
 * task map holding hrictaskid. afterBindData uses these to fill the page cache with the batch
 * number, init mode and data source. start sets a shared cache flag keyed by parent page id plus
 * current user id, and onProgress queries the processing service only while that flag exists. When
 * the percent reaches 100 or the integration result reaches an ending status, onProgress clears
 * the flag, stops the bar, re-enables the grandparent's buttons and refreshes the views.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IExecTaskEntityService;
import kd.hrmp.hric.bussiness.service.DiExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;
import kd.hrmp.hric.bussiness.service.processing.ProcessingServiceFactory;
import kd.hrmp.hric.bussiness.service.task.exec.MidTableAutoGenerateExecTask;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;
import kd.hrmp.hric.common.constants.InitMiddleTemplateConstants;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.common.util.ServiceFlowUtils;

public class InitTaksProgressEditPlugin extends HRDataBaseEdit implements ProgresssListener {
    private static Log LOG = LogFactory.getLog(InitTaksProgressEditPlugin.class);
    private static final String LABLE_BTN_FLAG = "lableBtnFlag";
    /**
     * Used both as the detail link text for service-flow runs and as the caption passed when
     * opening the service-flow result page.
     */
    private String LABEL_TEXT = ResManager.loadKDString("服务流程监控", "InitTaksProgressEditPlugin_1", "hrmp-hric-formplugin", new Object[0]);
    private static final String CACHE_MID_TBL_OPERATE_TYPE = "midtbloperatetype";
    private static final String CACHE_TOTAL_NUM = "totalNum";
    private static final String CACHEKEY_STARTPROPGRESS = "startprogress";
    private String DI_TIPS = ResManager.loadKDString("源系统集成失败", "InitTaksProgressEditPlugin_3", "hrmp-hric-formplugin", new Object[0]);
    private String INIT_CHECK = ResManager.loadKDString("初始化校验", "InitTaksProgressEditPlugin_4", "hrmp-hric-formplugin", new Object[0]);
    private String BIZ_VALIDATION = ResManager.loadKDString("业务校验", "InitTaksProgressEditPlugin_5", "hrmp-hric-formplugin", new Object[0]);
    private String SYNC_BIZ = ResManager.loadKDString("同步数据", "InitTaksProgressEditPlugin_6", "hrmp-hric-formplugin", new Object[0]);
    private String ROLLBACK = ResManager.loadKDString("数据回滚", "InitTaksProgressEditPlugin_7", "hrmp-hric-formplugin", new Object[0]);
    private String SOURCESYSDI = ResManager.loadKDString("源系统集成", "InitTaksProgressEditPlugin_8", "hrmp-hric-formplugin", new Object[0]);
    private String CURR_OPERATE_FINISH = ResManager.loadKDString("更新初始化数据状态为已完成", "InitTaksProgressEditPlugin_9", "hrmp-hric-formplugin", new Object[0]);
    private String CURR_OPERATE_VERIFY = ResManager.loadKDString("更新初始化数据状态为已验证", "InitTaksProgressEditPlugin_10", "hrmp-hric-formplugin", new Object[0]);
    private String CURR_OPERATE_ONGOING = ResManager.loadKDString("更新初始化数据状态为进行中", "InitTaksProgressEditPlugin_11", "hrmp-hric-formplugin", new Object[0]);
    /**
     * Execution results that count as finished. handleDiProcess forces progress to 100 for any of
     * these, so a run that ends with a lower reported percent still stops the bar.
     */
    private static List<String> ENDING_STATUS = ImmutableList.of("S", "F", "X", "P", "I", "Failed", "Complete", "Terminated", "Ignored");
    /**
     * 作用:数据集成时，启动方案执行完结状态
     */
    private static List<String> STARTUP_SCHEME_ENDING_STATUS = ImmutableList.of("S", "X", "P", "I");
    private boolean reloadMidTable;
    /**
     * Button keys on the view two levels up. They are disabled while an operation runs and
     * re-enabled when it ends.
     */
    private static List<String> BTN_LIST = Lists.newArrayList("finish", "nopass", "pass", "withdraw");
    private IExecTaskEntityService iExecTaskEntityService = ServiceFactory.getService(IExecTaskEntityService.class);

    public InitTaksProgressEditPlugin() {

    }

    /**
     * Registers this plugin as progress listener of the bar and click listener of the quick-handle
     * label; without this, onProgress and click never fire.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.comnRegisterListenet("progressbarap", "quickhandlelabel");
    }

    /**
     * Each control is looked up by key and skipped when the layout lacks it, so the form may omit
     * either control.
     */
    private void comnRegisterListenet(String panel, String btn) {
        ProgressBar progressBar = (ProgressBar)this.getView().getControl(panel);
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }

        Label quickHandleLabel = (Label)this.getView().getControl(btn);
        if (quickHandleLabel != null) {
            quickHandleLabel.addClickListener(this);
        }

    }

    /**
     * opKey stays empty when the source is not a Control. Only the quick-handle label reacts here;
     * other clicks just reach the base class.
     */
    public void click(EventObject e) {
        super.click(e);
        String opKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            opKey = ((Control)source).getKey();
        }

        opKey.substring(0, 5);
        if (HRStringUtils.equals(opKey, "quickhandlelabel")) {
            this.autoGenerateTpl();
        }

    }

    /**
     * The page is built after data binding because initFormPage reads the show parameter and
     * writes the page-cache entries that polling later depends on.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFormPage();
    }

    /**
     * Regenerates the middle table for the task's import template, then rebuilds the page. The
     * task is read fresh by id through InitTaskServiceHelper rather than from the serialized
     * parameter.
     */
    private void autoGenerateTpl() {
        long pkId = this.getPkId();
        DynamicObject task = InitTaskServiceHelper.getTask(pkId);
        DynamicObject implItemRel = task.getDynamicObject("implitemrel");
        DynamicObject importTemplate = implItemRel.getDynamicObject("initimporttemplat");
        long templateId = importTemplate.getLong("id");

        // Generation for this template runs synchronously, so the list shown by initFormPage can
        // use the new table. If it fails, the user gets an error notification and the page is left
        // unchanged.
        try {
            (new MidTableAutoGenerateExecTask(Long.valueOf(templateId))).generate();
        } catch (Exception ex) {
            LOG.error(ex);
            this.getView().showErrorNotification(ResManager.loadKDString("缓存表生成失败,请稍后重试或联系管理员", "InitTaksProgressEditPlugin_0", "hrmp-hric-business", new Object[0]));
            return;
        }

        // A second, parameterless generation is handed to the common thread pool and does not
        // block the request. Its outcome is neither awaited nor reported.
        ThreadPoolFactory.getCommonExecutor().execute(() -> {
            (new MidTableAutoGenerateExecTask()).generate();
        });
        this.reloadMidTable = true;
        // Rebuilding re-embeds the list and re-reads the processing state for the new table.
        this.initFormPage();
    }

    /**
     * Reads the task from the taskid parameter, a Base64-serialized DynamicObject, and the task
     * map from hric_inittaskform. When the implementation item has no middle-table configuration,
     * only the progress bar is hidden and an error is logged. Otherwise the page cache is filled
     * and the panel is built.
     */
    private void initFormPage() {
        DynamicObject task = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("taskid"));
        DynamicObject implItemRel = task.getDynamicObject("implitemrel");
        DynamicObject dyc = implItemRel.getDynamicObject("middletableconf");
        if (null == dyc) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"progressbar"});
            LOG.error(ResManager.loadKDString("任务{0}:点击完成操作,任务对应实施项的中间表为空，请检查引入模板和实施项的中间表字段middletableconf", "InitTaksProgressEditPlugin_2", "hrmp-hric-formplugin", new Object[]{task.getString("name")}));
        } else {
            String entityCode = dyc.getString("number");
            // The Optional chain yields an empty string when implitemrel or its entityobjscope is
            // null, so the list caption is never null.
            String entityName = (String)Optional.ofNullable(implItemRel).map((item) -> {
                return item.getDynamicObject("entityobjscope");
            }).map((entity) -> {
                return entity.getString("name");
            }).orElse("");
            Map<String, Object> taskMap = (Map)this.getView().getFormShowParameter().getCustomParam("hric_inittaskform");
            // hrictaskid is stored as text; commonOnProgress, handLlableText and
            // openTransdetailPage read it back, so it must be set before any polling. A missing
            // hrictaskid is stored as the text "null" by String.valueOf.
            this.getPageCache().put("exec_task_batch_number", String.valueOf(taskMap.get("hrictaskid")));
            this.getPageCache().put("cache_key_initformode", implItemRel.getString("initformode"));
            String initForDataSource = implItemRel.getString("initfordatasource");
            this.getPageCache().put("initForDataSource", initForDataSource);
            this.controlPanelShow(taskMap, "listcontainer", entityCode, entityName);
        }
    }

    /**
     * MetadataDao.checkNumber decides whether the configured middle-table entity exists. If it
     * does, the list is embedded in the given container and a run already in progress is resumed
     * through start. If not, both panels are hidden and the grandparent's action buttons are
     * disabled, since there is no table to act on.
     */
    private void controlPanelShow(Map<String, Object> taskMap, String midTablePanel, String entityCode, String entityName) {
        if (MetadataDao.checkNumber(entityCode)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"progressbar", "listcontainer"});
            this.showParameter(taskMap, midTablePanel, entityCode, entityName);
            this.getView().setVisible(Boolean.FALSE, new String[]{"midtabletippanelap"});

            try {
                TaskProcessingVO processVo = ProcessingServiceFactory.getProcessingService().get(ConvertUtils.toLong(taskMap.get("hrictaskid")));
                // A null total count means no operation is recorded for this task, so the bar
                // stays hidden instead of starting.
                if (null != processVo.getTotalCount()) {
                    ((Label)this.getView().getControl("currbtn")).setText(this.getOperateTypeNameByRes(processVo.getOperateEnum().getBtnKey()));
                    this.start(processVo);
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"progressbar"});
                }
            } catch (Exception ex) {
                LOG.error(ex.getMessage());
                this.getView().setVisible(Boolean.FALSE, new String[]{"progressbar"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"progressbar", "listcontainer"});
            // The enable change is made on the view two levels up and pushed to it with
            // sendFormAction.
            this.getView().getParentView().getParentView().setEnable(Boolean.FALSE, BTN_LIST.toArray(new String[0]));
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }

    }

    /**
     * Maps an operation's button key to the localized text shown in the currbtn label.
     * CANCEL_VERIFY maps to the in-progress status text. An unknown key logs a warning and yields
     * an empty label.
     */
    private String getOperateTypeNameByRes(String sign) {
        if (HRStringUtils.equals(sign, OperateEnum.INITCHECK.getBtnKey())) {
            return this.INIT_CHECK;
        } else if (HRStringUtils.equals(sign, OperateEnum.VERIFY.getBtnKey())) {
            return this.CURR_OPERATE_VERIFY;
        } else if (HRStringUtils.equals(sign, OperateEnum.CANCEL_VERIFY.getBtnKey())) {
            return this.CURR_OPERATE_ONGOING;
        } else if (HRStringUtils.equals(sign, OperateEnum.FINISH.getBtnKey())) {
            return this.CURR_OPERATE_FINISH;
        } else if (HRStringUtils.equals(sign, OperateEnum.CHECK.getBtnKey())) {
            return this.BIZ_VALIDATION;
        } else if (HRStringUtils.equals(sign, OperateEnum.SYNC.getBtnKey())) {
            return this.SYNC_BIZ;
        } else if (HRStringUtils.equals(sign, OperateEnum.ROLLBACK.getBtnKey())) {
            return this.ROLLBACK;
        } else if (HRStringUtils.equals(sign, OperateEnum.SOURCESYSDI.getBtnKey())) {
            return this.SOURCESYSDI;
        } else {
            LOG.warn("[HRIC]can not match operate, operate: {}", sign);
            return "";
        }
    }

    /**
     * Embeds hric_innerlist for the middle-table entity inside the given container, passes the
     * whole task map as custom params and filters rows to hrictaskid. The embedded page id is
     * cached as mid_page_id so later steps can reach the child view to disable, enable and refresh
     * it.
     */
    private void showParameter(Map<String, Object> taskMap, String midTablePanel, String entityCode, String entityName) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hric_innerlist");
        showParameter.setBillFormId(entityCode);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(midTablePanel);
        showParameter.setCustomParams(taskMap);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.getListFilterParameter().setFilter(new QFilter("hrictaskid", "=", taskMap.get("hrictaskid")));
        this.getView().showForm(showParameter);
        this.getPageCache().put("mid_table_entityname", entityCode);
        this.getPageCache().put("mid_page_id", showParameter.getPageId());
    }

    /**
     * Called on each poll of the progress bar. The startprogress flag lives in the shared cache
     * under parent page id plus user id; start sets it and completion removes it. Without the
     * flag, the bar just reports 100 and nothing is queried.
     */
    public void onProgress(ProgressEvent progressEvent) {
        String startProgress = HricCacheUtils.get(this.getView().getParentView().getPageId() + RequestContext.get().getCurrUserId() + "startprogress", String.class);
        boolean transactionSign = this.getTransactionSign();
        // The transaction warning is shown once per page: marking transaction_detail_sign in the
        // page cache makes getTransactionSign return false on later polls.
        if (transactionSign) {
            this.getView().showTipNotification(ResManager.loadKDString("事务发生异常，请点击【事务明细】查看反馈信息", "InitTaksProgressEditPlugin_12", "hrmp-hric-formplugin", new Object[0]));
            this.getView().getPageCache().put("transaction_detail_sign", "0");
        }

        if (HRStringUtils.isEmpty(startProgress)) {
            this.setArgVal(progressEvent, "not start execution or finish", 100);
        } else {
            // While a run is active, the child list's processing buttons are disabled on every
            // poll.
            this.disable();
            this.commonOnProgress(progressEvent);
        }

    }

    /**
     * Acts only when an embedded list page id has been cached; otherwise there is no child view to
     * lock.
     */
    private void disable() {
        String childPageId = this.getPageCache().get("mid_page_id");
        if (HRStringUtils.isNotEmpty(childPageId)) {
            IFormView childView = this.getView().getView(childPageId);
            childView.setEnable(false, InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.toArray(new String[0]));
            this.getView().sendFormAction(childView);
        }

    }

    /**
     * Returns false once this page has already shown the warning. Otherwise it returns true when
     * the shared cache holds a non-empty entry under transaction_detail_sign followed by the task
     * id.
     */
    private boolean getTransactionSign() {
        if (HRStringUtils.isNotEmpty(this.getView().getPageCache().get("transaction_detail_sign"))) {
            return false;
        } else {
            Map<String, Object> taskMap = (Map)this.getView().getFormShowParameter().getCustomParam("hric_inittaskform");
            String key = "transaction_detail_sign" + ConvertUtils.toLong(taskMap.get("hrictaskid"));
            boolean sign = HRStringUtils.isNotEmpty(HricCacheUtils.get(key, String.class));
            return sign;
        }
    }

    /**
     * Reads the processing state by the cached batch number and updates the labels and the bar.
     * Progress is the reported percent while processing and 100 otherwise, and handleDiProcess can
     * also raise it to 100. Example: at 40 percent with finishCount 8, the labels show 40% and 8.
     * Once processing stops, they show 100% and the total, and the completion steps run.
     */
    private void commonOnProgress(ProgressEvent progressEvent) {
        TaskProcessingVO processVo = ProcessingServiceFactory.getProcessingService().get(ConvertUtils.toLong(this.getPageCache().get("exec_task_batch_number")));
        LOG.debug("process info, {}", processVo);
        String finishCount = ConvertUtils.toString(processVo.getFinishCount());
        String totalNum = this.getView().getPageCache().get("totalNum");
        // When an integration result is present, the total reported now replaces the one cached at
        // start.
        if (HRStringUtils.isNotEmpty(processVo.getExecResult())) {
            totalNum = ConvertUtils.toString(processVo.getTotalCount());
            ((Label)this.getView().getControl("totalnum")).setText(totalNum);
        }

        int progress = processVo.isProcessing() ? processVo.getPercent() : 100;
        ((Label)this.getView().getControl("percent")).setText(progress + "%");
        ((Label)this.getView().getControl("currnum")).setText(processVo.isProcessing() ? finishCount : totalNum);
        this.setArgVal(progressEvent, "in execution", progress);
        progress = this.handleDiProcess(processVo, progress);
        if (progress >= 100) {
            // For integration runs the finished count is shown as the final count; otherwise the
            // total cached at start is shown.
            if (HRStringUtils.isNotEmpty(processVo.getExecResult())) {
                ((Label)this.getView().getControl("currnum")).setText(ConvertUtils.toString(processVo.getFinishCount()));
            } else {
                ((Label)this.getView().getControl("currnum")).setText(totalNum);
            }

            this.getView().setVisible(Boolean.TRUE, new String[]{"prostatus"});
            // Removing the shared flag makes later polls take the not-started branch, so the
            // completion steps run once per run.
            HricCacheUtils.remove(this.getView().getParentView().getPageId() + RequestContext.get().getCurrUserId() + "startprogress");
            ((Label)this.getView().getControl("percent")).setText(progress + "%");
            this.setArgVal(progressEvent, "execution complete", progress);
            ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
            progressBar.stop();
            // The integration task records stored for this batch number are deleted once the run
            // completes.
            DiExecTaskServiceHelper.delExecTaskByInitTaskId(this.getPageCache().get("exec_task_batch_number"));
            this.setBtnStatus(Boolean.TRUE);
            this.refreshChildPage(Boolean.TRUE);
            // Initialization check, business check, sync and rollback open a modal result page.
            // Every other operation type, such as verify or finish, refreshes the grandparent view
            // instead. The comparison uses the operate type cached by start.
            if (!HRStringUtils.equals(this.getPageCache().get("midtbloperatetype"), OperateEnum.INITCHECK.getOperateType()) && !HRStringUtils.equals(this.getPageCache().get("midtbloperatetype"), OperateEnum.CHECK.getOperateType()) && !HRStringUtils.equals(this.getPageCache().get("midtbloperatetype"), OperateEnum.SYNC.getOperateType()) && !HRStringUtils.equals(this.getPageCache().get("midtbloperatetype"), OperateEnum.ROLLBACK.getOperateType())) {
                this.refreshParentPage();
            } else {
                this.showOperateResult();
            }
        }

    }

    /**
     * Refreshes the view two levels up, and does nothing when either parent is missing.
     */
    private void refreshParentPage() {
        if (this.getView().getParentView() != null) {
            IFormView parentView = this.getView().getParentView();
            if (parentView.getParentView() != null) {
                parentView.getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(parentView.getParentView());
            }
        }

    }

    /**
     * Opens hric_middletips as a modal, passing the task id and the embedded list page id.
     */
    private void showOperateResult() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hric_middletips");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", this.getPkId());
        parameter.setCustomParam("mid_page_id", this.getPageCache().get("mid_page_id"));
        this.getView().showForm(parameter);
    }

    /**
     * Sets the processing buttons on the embedded list to the given state and reloads both the
     * list view and its billlistap control so changed row statuses appear. The child view is cast
     * to ListView, so the cached page id must belong to a list page.
     */
    private void refreshChildPage(Boolean flag) {
        String childPageId = this.getPageCache().get("mid_page_id");
        if (HRStringUtils.isNotEmpty(childPageId)) {
            IFormView childView = this.getView().getView(childPageId);
            childView.setEnable(flag, InitMiddleTemplateConstants.PROCESSING_BTN_STATUS.toArray(new String[0]));
            ListView listView = (ListView)childView;
            listView.refresh();
            BillList billlist = (BillList)childView.getControl("billlistap");
            billlist.refresh();
            this.getView().sendFormAction(childView);
        }

    }

    private int handleDiProcess(TaskProcessingVO processVo, int progress) {
        String execResult = processVo.getExecResult();
        if (HRStringUtils.isNotEmpty(execResult) && ENDING_STATUS.contains(execResult)) {
            if (HRStringUtils.equals(execResult, "Failed")) {
                this.getView().showMessage(this.DI_TIPS, ResManager.loadKDString("“服务流程”执行失败，请点击“服务流程监控”查看详情。", "InitTaskFormPlugin_39", "hrmp-hric-formplugin", new Object[0]), MessageTypes.Default);
            } else if (HRStringUtils.equals(execResult, "F")) {
                this.getView().showMessage(this.DI_TIPS, ResManager.loadKDString("“启动方案”执行失败，请点击“执行日志”查看详情。", "InitTaskFormPlugin_40", "hrmp-hric-formplugin", new Object[0]), MessageTypes.Default);
            } else if (STARTUP_SCHEME_ENDING_STATUS.contains(execResult) && processVo.getTotalCount() == 0L) {
                this.getView().showMessage(this.DI_TIPS, ResManager.loadKDString("数据源无数据集成，请点击“执行日志”查看详情。", "InitTaskFormPlugin_41", "hrmp-hric-formplugin", new Object[0]), MessageTypes.Default);
            }

            progress = 100;
        }

        return progress;
    }

    private void setArgVal(ProgressEvent progressEvent, String text, int progress) {
        progressEvent.setProgress(progress);
        progressEvent.setText(text);
    }

    /**
     * parentsonrel starts a run from custom params sent by the parent; transdetail opens the
     * detail or log page for the latest run.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if (HRStringUtils.equals("parentsonrel", formOperate.getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // With no custom params there is nothing to start, so the operation proceeds without a
            // run.
            if (CollectionUtils.isEmpty(customParams)) {
                return;
            }

            // Clearing the old integration flag keeps the detail link from opening the previous
            // run's log before start records a new one.
            this.getView().getPageCache().remove("lableBtnFlag");
            String currOperatType = (String)customParams.get("current_operate_type");
            String btnname = (String)customParams.get("btnname");
            // The integration task is saved before startPrecess, because start looks it up through
            // handLlableText to set the detail link.
            this.handleDiParams(customParams);
            this.startPrecess(btnname);
        } else if (HRStringUtils.equals(formOperate.getOperateKey(), "transdetail")) {
            this.openResultPage();
        }

    }

    /**
     * Unlike controlPanelShow, this reads the processing state by the task primary key and labels
     * the bar with the button name passed in.
     */
    private void startPrecess(String btnname) {
        this.getView().setVisible(Boolean.TRUE, new String[]{"progressbar"});
        TaskProcessingVO processVo = ProcessingServiceFactory.getProcessingService().get(this.getPkId());
        ((Label)this.getView().getControl("currbtn")).setText(btnname);
        this.start(processVo);
    }

    /**
     * Starts polling for one run; a null operate enum returns after logging and leaves the bar
     * stopped. Otherwise the counters are reset to 0, the total is cached for commonOnProgress and
     * the bar is started. It then sets the shared startprogress flag for onProgress, disables the
     * grandparent's buttons, and caches the operate type for the end-of-run choice and the detail
     * filter.
     */
    private void start(TaskProcessingVO processVo) {
        this.recordLog(processVo, "start");
        if (Objects.isNull(processVo.getOperateEnum())) {
            return;
        }

        this.handLlableText(processVo);
        this.getView().setVisible(Boolean.FALSE, new String[]{"prostatus"});
        String totalNum = ConvertUtils.toString(processVo.getTotalCount());
        this.getView().getPageCache().put("totalNum", totalNum);
        ((Label)this.getView().getControl("totalnum")).setText(totalNum);
        ((Label)this.getView().getControl("currnum")).setText("0");
        ((Label)this.getView().getControl("percent")).setText("0%");
        ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
        // Keeps the bar's current percent and changes only its text before starting.
        progressBar.setPercent(progressBar.getPercent(), "start execution");
        progressBar.start();
        HricCacheUtils.put(this.getView().getParentView().getPageId() + RequestContext.get().getCurrUserId() + "startprogress", "true");
        this.setBtnStatus(Boolean.FALSE);
        this.getPageCache().put("midtbloperatetype", processVo.getOperateEnum().getOperateType());
    }

    /**
     * Applies one enable state to BTN_LIST and refresh on the grandparent view, then pushes it to
     * that view.
     */
    private void setBtnStatus(Boolean isAllow) {
        this.getView().getParentView().getParentView().setEnable(isAllow, BTN_LIST.toArray(new String[0]));
        this.getView().getParentView().getParentView().setEnable(isAllow, new String[]{"refresh"});
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
    }

    /**
     * Sets the detail link text from the label text: data-copy runs get the execution-log text,
     * service flows get LABEL_TEXT, and anything else gets the transaction-detail text. For any
     * label text other than transdetail, a stored integration task for the batch is cached as
     * type|number in lableBtnFlag for openResultPage. When none is found, nothing is cached.
     */
    private void handLlableText(TaskProcessingVO processVo) {
        String labelText = processVo.getLabelText();
        if (HRStringUtils.equals(labelText, "isc_data_copy_trigger")) {
            ((Label)this.getView().getControl("transdetail")).setText(ResManager.loadKDString("执行日志", "InitTaskFormPlugin_35", "hrmp-hric-formplugin", new Object[0]));
        } else if (HRStringUtils.equals(labelText, "isc_service_flow")) {
            ((Label)this.getView().getControl("transdetail")).setText(this.LABEL_TEXT);
        } else {
            ((Label)this.getView().getControl("transdetail")).setText(ResManager.loadKDString("事务明细", "InitTaskFormPlugin_37", "hrmp-hric-formplugin", new Object[0]));
        }

        if (!HRStringUtils.equals(labelText, "transdetail")) {
            String taskId = this.getPageCache().get("exec_task_batch_number");
            DynamicObject dyc = DiExecTaskServiceHelper.getExecTaskByInitTaskId(ConvertUtils.toLong(taskId));
            if (Objects.isNull(dyc)) {
                return;
            }

            String diType = dyc.getString("ditype");
            String diNumber = dyc.getString("dinumber");
            this.getView().getPageCache().put("lableBtnFlag", diType + "|" + diNumber);
        }

    }

    /**
     * Logs the start of a run with all progress fields, using null2Empty so missing values print
     * as null.
     */
    private void recordLog(TaskProcessingVO processVo, String service) {
        LOG.info("[HRIC]Progress bar log,service name:{} ,percent:{},totalCount:{},finishCount:{},operateType:{}", new Object[]{service, this.null2Empty(processVo.getPercent()), this.null2Empty(processVo.getTotalCount()), this.null2Empty(processVo.getFinishCount()), this.null2Empty(processVo.getOperateEnum())});
    }

    /**
     * Empty values become the text "null" and an OperateEnum becomes its button key; other values
     * pass through unchanged.
     */
    private Object null2Empty(Object obj) {
        if (ObjectUtils.isEmpty(obj)) {
            return "null";
        } else {
            return obj instanceof OperateEnum ? ((OperateEnum)obj).getBtnKey() : obj;
        }
    }

    /**
     * execution_number takes priority and records a data-copy trigger run. Only when it is empty
     * is example_number recorded as a service flow; with neither, nothing is saved.
     */
    private void handleDiParams(Map<String, Object> customParams) {
        String executionNumber = (String)customParams.get("execution_number");
        String exampleNumber = (String)customParams.get("example_number");
        if (HRStringUtils.isNotEmpty(executionNumber)) {
            this.saveDiExecTask(executionNumber, "isc_data_copy_trigger");
        } else if (HRStringUtils.isNotEmpty(exampleNumber)) {
            this.saveDiExecTask(exampleNumber, "isc_service_flow");
        }

    }

    /**
     * Builds a new hric_diexectask row linking the current task id to the integration number and
     * type, then saves it.
     */
    private void saveDiExecTask(String diNumber, String diType) {
        DynamicObject execTask = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_diexectask"));
        execTask.set("inittask", this.getPkId());
        execTask.set("dinumber", diNumber);
        execTask.set("ditype", diType);
        DiExecTaskServiceHelper.saveDiExecTask(execTask);
    }

    /**
     * Without an integration flag, the transaction detail list opens. Otherwise the flag is split
     * on "|" into type and number, and types other than the two known ones open nothing.
     */
    private void openResultPage() {
        String lableBtnFlag = this.getView().getPageCache().get("lableBtnFlag");
        if (HRStringUtils.isEmpty(lableBtnFlag)) {
            this.openTransdetailPage();
        } else {
            List<String> lableBtnFlagList = Splitter.on("|").splitToList(lableBtnFlag);
            String diType = lableBtnFlagList.get(0);
            String diNumber = lableBtnFlagList.get(1);
            LOG.info("Hric integration record,diType:{},diNumber:{}", diType, diNumber);
            if (HRStringUtils.equals(diType, "isc_data_copy_trigger")) {
                this.openStartupSchemeExecResultPage(diNumber);
            } else if (HRStringUtils.equals(diType, "isc_service_flow")) {
                ServiceFlowUtils.openExecResultPage(this, ConvertUtils.toLong(diNumber), this.LABEL_TEXT);
            }

        }
    }

    private void openTransdetailPage() {
        ListShowParameter lsp = new ListShowParameter();
        // Uses the list form configured for F7 selection of hric_exectask.
        lsp.setFormId(FormMetadataCache.getListFormConfig("hric_exectask").getF7ListFormId());
        lsp.setBillFormId("hric_exectask");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Filters to rows of the current batch and the operate type cached by start, so only
        // entries for the latest operation appear, in a 960 by 580 pixel modal.
        listFilterParameter.setFilter(new QFilter("batchnumber", "=", ConvertUtils.toLong(this.getPageCache().get("exec_task_batch_number"))).and(new QFilter("operatetype", "=", this.getPageCache().get("midtbloperatetype"))));
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParam("batchnumber", ConvertUtils.toLong(this.getPageCache().get("exec_task_batch_number")));
        lsp.setCustomParam("operatetype", this.getPageCache().get("midtbloperatetype"));
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        lsp.getOpenStyle().setInlineStyleCss(css);
        lsp.getOpenStyle().setClientShowType(ShowType.Modal);
        this.getView().showForm(lsp);
    }

    /**
     * Reopens the existing page if one was opened for this execution number from this page and its
     * view still exists in the session. Otherwise the execution id is looked up by number, and
     * nothing opens when no row or a zero id is found. The new page id is stored in the session
     * under this page id plus the number.
     */
    private void openStartupSchemeExecResultPage(String executionNumber) {
        String pageId = SessionManager.getCurrent().get(this.getView().getPageId() + executionNumber);
        BillShowParameter lsp = null;
        if (!HRStringUtils.isEmpty(pageId) && SessionManager.getCurrent().getView(pageId) != null) {
            lsp = (BillShowParameter)SessionManager.getCurrent().getFormShowParameter(pageId);
        } else {
            lsp = new BillShowParameter();
            lsp.setFormId("isc_data_copy_execution");
            DynamicObject result = (new HRBaseServiceHelper("isc_data_copy_execution")).queryOne("id", new QFilter("number", "=", executionNumber));
            if (result == null || result.getLong("id") == 0L) {
                return;
            }

            lsp.setPkId(result.getLong("id"));
            SessionManager.getCurrent().put(this.getView().getPageId() + executionNumber, lsp.getPageId());
        }

        lsp.setCaption(ResManager.loadKDString("启动方案执行日志", "InitTaskFormPlugin_36", "hrmp-hric-formplugin", new Object[0]));
        lsp.getOpenStyle().setClientShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    /**
     * Deserializes the task parameter on every call and returns its id; the value is not cached.
     */
    private long getPkId() {
        DynamicObject task = (DynamicObject)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("taskid"));
        return task.getLong("id");
    }
}
