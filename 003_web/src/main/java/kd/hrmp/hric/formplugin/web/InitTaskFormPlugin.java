/*
 * Drives the page for one initialization to-do task, from loading it to finishing, passing,
 * failing or withdrawing it. On bind, initFormPage loads the task and picks the execution task,
 * which is the first predecessor when the task type is "C" and the task itself otherwise. It
 * writes facts about it to the page cache, takes a refresh mutex and fills the cards, panels,
 * buttons and embedded lists. An operation is checked in afterDoOperation and opens a modal
 * confirmation form; that form's close callback runs finishOrPassOp, noPassOp or withdrawOp inside
 * a transaction and a distributed lock. Later handlers read the cache keys "haschildren",
 * "subTaskList", "execute_task_id" and "initForDataSource", so initFormPage must have run first.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IAttachmentDataService;
import kd.hrmp.hric.bussiness.domain.init.IImplInitLogDomainService;
import kd.hrmp.hric.bussiness.domain.init.IInitTaskDomainService;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.service.AsyncTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.ImplItemListDaoHelper;
import kd.hrmp.hric.bussiness.service.InitExecTaskCallbackServiceHelper;
import kd.hrmp.hric.bussiness.service.InitImplLogServiceHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitVerifyLogServiceHelper;
import kd.hrmp.hric.bussiness.service.MessageSendServiceHelper;
import kd.hrmp.hric.bussiness.service.processing.ProcessingServiceFactory;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.ColorEnum;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.bean.param.TaskProcessParam;
import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.DateUtils;
import kd.hrmp.hric.common.util.MuliLangUtils;
import kd.hrmp.hric.formplugin.web.util.InitTaskFormUtils;

import org.apache.commons.lang3.tuple.ImmutableTriple;

/**
 * 初始化待办任务表单
 */
public class InitTaskFormPlugin extends StructurePagePlugin {

    /**
     * Shared logger; the three operation handlers log the exception here before rolling back their
     * transaction.
     */
    private static Log LOG = LogFactory.getLog(InitTaskFormPlugin.class);

    /**
     * Used to read sub-tasks by parent id and to run the group business validation before a
     * finish.
     */
    IInitTaskDomainService iInitTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);

    /**
     * Used only when finishing a top-level task that has children, to save the item log through
     * the domain service instead of the helper.
     */
    private IImplInitLogDomainService iImplInitLogDomainService = ServiceFactory.getService(IImplInitLogDomainService.class);

    /**
     * Localized verify results; getPassResult picks one of these two values for the "verifyresult"
     * field of a saved verify log.
     */
    private String PASS = ResManager.loadKDString("通过", "InitTaskFormPlugin_0", "hrmp-hric-formplugin");

    private String NOPASS = ResManager.loadKDString("不通过", "InitTaskFormPlugin_1", "hrmp-hric-formplugin");

    /**
     * Tag and title used by buildInfo for every notification built after a task is turned back.
     */
    private String MESSAGE_TAG= ResManager.loadKDString("重要,必读!", "InitTaskFormPlugin_2", "hrmp-hric-formplugin");

    private String MESSAGE_TITLE= ResManager.loadKDString("初始化待办任务通知", "InitTaskFormPlugin_7", "hrmp-hric-formplugin");

    /**
     * Sent as the "btnname" custom parameter to the "parentsonrel" operation after a successful
     * pass/finish callback; the ONGOING text is sent after a successful withdraw/nopass callback.
     */
    private String CURR_OPERATE_VERIFY = ResManager.loadKDString("更新初始化数据状态为已验证", "InitTaskFormPlugin_9", "hrmp-hric-formplugin");

    private String CURR_OPERATE_ONGOING = ResManager.loadKDString("更新初始化数据状态为进行中", "InitTaskFormPlugin_10", "hrmp-hric-formplugin");

    /**
     * Both templates take the task name through %s; buildInfo uses MESSAGE_CONTENT_TWO when the
     * reloaded task is type "C" and MESSAGE_CONTENT otherwise.
     */
    private String MESSAGE_CONTENT = ResManager.loadKDString("您负责的%s因数据验证不通过，状态已更新为处理中，请前去处理", "InitTaskFormPlugin_11", "hrmp-hric-formplugin");

    private String MESSAGE_CONTENT_TWO = ResManager.loadKDString("您负责的%s状态已更新为等待中，请等待", "InitTaskFormPlugin_12", "hrmp-hric-formplugin");

    /**
     * Page cache key set to "true" only when the refresh mutex could not be taken; on close it
     * suppresses the processing check, because another page owns the task.
     */
    private final static String CURRENT_PAGE_ISLOCK = "CurrentPageIslock";

    /**
     * The four operation buttons that are hidden or disabled as a group; setBtnStatus also handles
     * "refresh" separately.
     */
    private static List<String> btnList = Lists.newArrayList("finish", "nopass", "pass", "withdraw");

    /**
     * Result of the last business table status update; set only by updateBizTableStatus and read
     * right after it to decide whether to invoke "parentsonrel".
     */
    private boolean handleSuccess;

    /**
     * When true, verifyOrExcuteInit returns at once and leaves the description fields and link
     * panels as they are.
     */
    private boolean reloadMidTable;

    @Override
    public void registerListener(EventObject e) {
        // The click handler dispatches on the control key, so each of these five vectors must be
        // registered here or its clicks never reach it.
        super.registerListener(e);
        ((Vector) this.getView().getControl("guide")).addClickListener(this);
        ((Vector) this.getControl("first")).addClickListener(this);
        ((Vector) this.getControl("previous")).addClickListener(this);
        ((Vector) this.getControl("next")).addClickListener(this);
        ((Vector) this.getControl("last")).addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Closes the page before any data is bound when the user lacks this menu permission; the
        // return keeps the warning label from being set on a closing view.
        if(InitPermHelper.hasNotPermission("47150e89000000ac", "hric_inittask")){
            getView().showMessage(ResManager.loadKDString("无当前菜单权限。", "InitTaskFormPlugin_13", "hrmp-hric-formplugin"));
            getView().close();
            return;
        }
        // Sets the fixed warning text; it is the same for every task and data source.
        getModel().setValue("warnmsglabel", ResManager.loadKDString("数据来源为从缓存表引入的实施项执行任务，数据同步到业务表后还不能直接作为业务数据使用，需在调用“更新初始化数据状态为已完成”服务后更新为已完成状态才能使用，如果在手工录入业务数据页面没有看到需要的前置任务的数据，请联系总计划负责人去执行前置任务的任务初始化完成操作。", "InitTaskFormPlugin_43", "hrmp-hric-formplugin"));
    }

    /**
     * Handles clicks on the embedded middle-table icons, the guide icon and the four task
     * navigation vectors, each keyed by control key.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        // Starts empty so that contains and equals stay safe when the source is not a Control; an
        // empty key then matches no branch.
        String opKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            opKey = ((Control) source).getKey();
        }
        // Read once before dispatch; the navigation helpers use it as the task to move away from.
        long taskId = getPkId();
        //中间表单数据点击打开对应页面
        if (opKey.contains("iconap")) {
            // Written by initFormPage; it decides the pageLinkType parameter sent to the opened
            // page.
            String initForDataMode = getPageCache().get("initForDataSource");
            DynamicObject task = InitTaskServiceHelper.getTask(taskId);
            String execTaskId = String.valueOf(taskId);
            // The predecessor collection is read at index 0 only; a type "C" task whose collection
            // is empty would throw here.
            if (task != null && HRStringUtils.equals(task.getString("tasktype"), "C")) {//当前任务为核实任务时，使用上级任务id作为批次号参数
                DynamicObjectCollection preTasks = task.getDynamicObjectCollection("pretask");
                if (preTasks != null) {
                    execTaskId = preTasks.get(0).getDynamicObject("fbasedataid").getString("id");
                }
            }
            // handleSonTaskVal must run before openPage so that the sub-task map is carried as a
            // parameter.
            Map<String, Object> params = new HashMap<>();
            handleSonTaskVal(params);
            params.put("pageResource", "inittask");
            params.put("initbatch", execTaskId);
            // Only data source "C" gets link type "0"; any other value, or a missing cache entry,
            // gets "1".
            if (!HRStringUtils.equals(initForDataMode, "C")){
                params.put("pageLinkType", "1");
            } else {
                params.put("pageLinkType", "0");
            }
            //动态前缀判断
            String keyType = opKey.substring(0, 5);
            openPage(opKey, keyType, params);
        } else if (HRStringUtils.equals(opKey, "guide")) {
            // 打开实施向导，打开表单hric_taskopguide
            this.showAttachment();
        } else if (HRStringUtils.equals(opKey, "first")) {
            InitTaskFormUtils.skipFirstTask(getView(), taskId);
        } else if (HRStringUtils.equals(opKey, "previous")) {
            InitTaskFormUtils.skipPreviousTask(getView(), taskId);
        } else if (HRStringUtils.equals(opKey, "next")) {
            InitTaskFormUtils.skipNextTask(getView(), taskId);
        } else if (HRStringUtils.equals(opKey, "last")) {
            InitTaskFormUtils.skipLastTask(getView(), taskId);
        }
    }

    /**
     * Builds a map from each sub-task's entity object number to the sub-task id, so the opened
     * page can find the batch of each sub-table.
     */
    private void handleSonTaskVal(Map<String, Object> params) {
        String subTaskBase64Number = getPageCache().get("subTaskList");
        // With no cached list, which happens when initFormPage has not run, the map parameter is
        // not added at all.
        if (HRStringUtils.isEmpty(subTaskBase64Number)) {
            return;
        }
        // The list is the Base64 form written by initFormPage from the execution task's sub-tasks.
        List<DynamicObject> sonTaskList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(
            subTaskBase64Number);
        //使用hashMap，兼容空 值
        Map<Object, Object> sonTaskValMap = Maps.newHashMapWithExpectedSize(sonTaskList.size());

        sonTaskList.forEach(sonTask -> {
            long taskId = sonTask.getLong("id");
            DynamicObject implItem = sonTask.getDynamicObject("implitemrel");
            DynamicObject entityObj = implItem.getDynamicObject("entityobjscope");
            // Sub-tasks whose implementation item has no entity object scope are left out; if two
            // share a number, the later one in the list wins.
            if (entityObj == null) {
                return;
            }
            sonTaskValMap.put(entityObj.getString("number"), taskId);
        });
        params.put("hric$subTaskInitBatchMap", sonTaskValMap);
    }

    /**
     * 显示实施向导信息
     */
    private void showAttachment() {
        // Opens the guide form modally, passing the implementation item id and its system-preset
        // flag; the task is read again from the service rather than taken from the model.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hric_taskopguide");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject task = InitTaskServiceHelper.getTask(this.getPkId());
        parameter.setCustomParam("issyspreset",
            task.getDynamicObject("implitemrel").getBoolean("issyspreset"));
        parameter.setCustomParam("hric_taskopguide",
            task.getDynamicObject("implitemrel").getLong("id"));
        this.getView().showForm(parameter);
    }

    /**
     * The "id" custom parameter may arrive as a String or a Long and both are accepted; a null
     * value fails on longValue and any other type fails the cast.
     */
    private long getPkId() {
        return this.getView().getFormShowParameter().getCustomParam("id") instanceof String ? Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("id"))
                : ((Long) this.getView().getFormShowParameter().getCustomParam("id")).longValue();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Close is handled here and then falls through to the switch, which ignores it; only the
        // four task operations are permission-checked.
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), "close")) {
            // The "still running in the background" notice is shown only on a page that holds the
            // mutex and only while the group or task is processing; the view closes either way.
            String currentPageIslock = getPageCache().get(CURRENT_PAGE_ISLOCK);
            if (HRStringUtils.isEmpty(currentPageIslock)
                    && checkTaskProgressIsProcessing(true)) {
                this.getView()
                        .showMessage(ResManager.loadKDString("当前操作将在后台继续进行", "InitTaskFormPlugin_14", "hrmp-hric-formplugin"));
            }
            this.getView().close();
        }
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "finish":
            case "pass":
            case "withdraw":
            case "nopass":
                // A missing operation permission cancels the operation, so afterDoOperation never
                // runs for it.
                if(InitPermHelper.hasNotPermission("4715a0df000000ac", this.getView(), "hric_inittask")){
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the processing services whether the task is still being processed. A standalone task,
     * where the "haschildren" cache is "true", is checked by task id alone: the batch number when
     * isCurrentTask is true, else the execution task id. A grouped task is checked by its id plus
     * all cached sub-task ids.
     */
    private boolean checkTaskProgressIsProcessing(boolean isCurrentTask) {
        if (Boolean.parseBoolean(getPageCache().get("haschildren"))) {
            Long taskId = null;
            if (isCurrentTask) {
                taskId = ConvertUtils.toLong(getPageCache().get("exec_task_batch_number"));
            } else {
                taskId = ConvertUtils.toLong(getPageCache().get("execute_task_id"));
            }
            // A null result from the service is treated as not processing.
            TaskProcessingVO processVo = ProcessingServiceFactory.getProcessingService().get(taskId);
            //防止invoke服务调用出错
            return null != processVo && processVo.isProcessing();
        }

        List<DynamicObject> subTaskList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(
                getPageCache().get("subTaskList"));
        Long taskId = null;
        // For a verification task the group check uses the execution task id instead of the page
        // task id, because the sub-tasks hang under the execution task.
        if (HRStringUtils.equals(getPageCache().get("task_type"), "C")) {
            taskId = ConvertUtils.toLong(getPageCache().get("execute_task_id"));
        } else {
            taskId = getPkId();
        }
        TaskProcessParam taskProcessParam = TaskProcessParam.getInstance(taskId,
                subTaskList.stream().map(it -> it.getLong("id")).collect(Collectors.toList()));
        TaskProcessingVO processVo = ProcessingServiceFactory.getGroupProcessingService().get(taskProcessParam);
        //防止invoke服务调用出错
        return null != processVo && processVo.isProcessing();
    }

    /**
     * The page is built after binding so that the cards and labels overwrite whatever the model
     * bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFormPage();
    }

    /**
     * 初始化界面所有iconap的值
     **/
    private void initFormPage() {
        // Loads the task, fills the page cache that later handlers rely on, and builds the page in
        // order: mutex, button state, predecessor panel, tip panel, card, type-specific panels,
        // and last the verify log panel. Task types other than "B" and "C" get only the common
        // parts.
        long pkId = this.getPkId();
        DynamicObject task = InitTaskServiceHelper.getTask(pkId);//当前任务
        String taskType = task.getString("tasktype");
        String taskStatus = task.getString("taskstatus");
        // For a verification task the execution task is the first predecessor; business data is
        // read through it.
        DynamicObject executeTask = null;
        if (HRStringUtils.equals(taskType, "C")) {
            //当前任务为核实任务时，要根据核实任务的上级任务的id获取业务表的数据
            executeTask = task.getDynamicObjectCollection("pretask").get(0).getDynamicObject("fbasedataid");
        } else {
            executeTask = task;
        }
        Map<String, Object> taskMap = structTaskMap(pkId, task);
        DynamicObject implItemRel = task.getDynamicObject("implitemrel");
        String initForDataSource = implItemRel.getString("initfordatasource");
        // True only when the execution task has neither a parent nor children. It is cached under
        // "haschildren", so "true" there means a standalone task; a parent with children, or a
        // child task, gives "false".
        Boolean isGeneralTask = null == executeTask.get("parent") && !executeTask.getBoolean("haschildren");
        getPageCache().put("initForDataSource", initForDataSource);
        getPageCache().put("cache_key_initformode", implItemRel.getString("initformode"));
        // Equals the page task id, or the predecessor id for a type "C" task, as set in
        // structTaskMap.
        getPageCache().put("exec_task_batch_number", String.valueOf(taskMap.get("hrictaskid")));
        getPageCache().put("task_status", taskStatus);
        getPageCache().put("task_type", taskType);
        getPageCache().put("haschildren", isGeneralTask.toString());
        // Sub-tasks are cached serialized so that the operation handlers can read them without
        // another query.
        DynamicObject[] subTasks = iInitTaskDomainService.getSubTaskByParentId(executeTask.getLong("id"));
        getPageCache().put("subTaskList", SerializationUtils.serializeToBase64(Arrays.asList(subTasks)));
        getPageCache().put("execute_task_id", ConvertUtils.toString(executeTask.getLong("id")));
        taskMap.put("haschildren", isGeneralTask);
        StringBuilder errMsg = new StringBuilder();
        // Takes the "refresh" mutex for this task id. When another page holds it, the operation
        // buttons are disabled and the error text goes into taskMap for the embedded middle-table
        // form. The cache flag lets close skip the processing check.
        boolean mutex = MutexHelper.require(this.getView(), "hric_inittaskform", pkId, "refresh", true, errMsg);
        if (!mutex) {
            this.getView().showErrorNotification(errMsg.toString());
            this.setBtnStatus(Boolean.FALSE);
            taskMap.put("mutex", errMsg.toString());
            getPageCache().put(CURRENT_PAGE_ISLOCK, "true");
        }

        // Only the task leader gets enabled buttons; the leader is checked again in
        // checkBtnPermissions before any change.
        if (task.getDynamicObject("taskleader").getLong("id") != RequestContext.get().getCurrUserId()) {
            setBtnStatus(Boolean.FALSE);
        }
        this.setPreTaskPanel(task);
        // Runs before the type-specific assignment, because those methods may show
        // "manualcontainer" again after this one hides it.
        this.hideTipMsgPanel(initForDataSource, task);
        // 根据初始化数据来源的枚举值判断初始化方式对面板进行隐藏与展示
        this.cardInit(task);
        // Type "B" uses the verification panel "verifypanel_v" and the "checkpagepanel" links;
        // type "C" uses "verifypanel" and "checkpagepanel_1".
        if (HRStringUtils.equals(taskType, "B")) {  //主任务 实施项任务
            this.implItemTaskHidePanel(initForDataSource);
            this.implItemTaskHideBtn(taskStatus);
            this.implItemTaskPageAssignment(task, taskMap, implItemRel);
        } else if (HRStringUtils.equals(taskType, "C")) {
            this.dataValidTaskHidePanel(initForDataSource);
            this.dataValidTaskHideBtn(taskStatus);
            this.dataValidTaskPageAssignment(task, taskMap, implItemRel);
        }
        this.verifyLogPanel(task);
    }

    /**
     * 上级任务列表
     */
    private void setPreTaskPanel(DynamicObject task) {
        // Hides the predecessor panel when there are no predecessors or the task status is "F".
        // Otherwise it embeds a predecessor list in "flexpanelap5", passing the predecessor
        // objects as a custom parameter.
        DynamicObjectCollection preTasks = task.getDynamicObjectCollection("pretask");
        if (CollectionUtils.isEmpty(preTasks) || HRStringUtils.equals(task.getString("taskstatus"), "F")) {
            getView().setVisible(false, new String[]{"pretaskpanel"});
        } else {
            List<DynamicObject> preTaskList = preTasks.stream().map(it -> it.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("flexpanelap5");
            listShowParameter.setFormId("hric_innerlist");
            listShowParameter.setBillFormId("hric_pretasklist");
            listShowParameter.setCustomParam("pretask", preTaskList);
            getView().showForm(listShowParameter);
        }
    }

    /**
     * 初始化核实日志面板
     *
     * @param task 待办任务
     */
    private void verifyLogPanel(DynamicObject task) {
        // For a verification task the log panel shows its own logs, or is hidden when it has none.
        // For any other task, the first verification post task that has logs is shown, or the
        // panel is hidden. The task's own logs, when present, are then loaded as well and the
        // panel is made visible again.
        if (HRStringUtils.equals(task.getString("tasktype"), "C")) {
            DynamicObject[] verifyLogs = InitVerifyLogServiceHelper.getVerifyLogByTask(task.getLong("id"));
            if (CollectionUtils.isEmpty(Arrays.asList(verifyLogs))) {
                getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
                return;
            }
            //当前任务的核实任务中,存在核实日志信息
            this.setVerifyLogPanelInfo(task);
        } else {
            //当前任务为实施任务时,且其核实任务中存在核实日志, 则显示日志面板
            DynamicObject[] afterTask = InitTaskServiceHelper.getPostTask(task.getLong("id"));
            // Calls the log service once for each verification post task just to test emptiness;
            // only the first match is used.
            List<DynamicObject> verifyTask = Arrays.stream(afterTask).filter(after -> HRStringUtils.equals(after.getString("tasktype"), "C"))
                    .filter(after -> !HRArrayUtils.isEmpty(InitVerifyLogServiceHelper.getVerifyLogByTask(after.getLong("id")))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(verifyTask)) {
                getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
            } else {
                this.setVerifyLogPanelInfo(verifyTask.get(0));
            }
            //实施项任务存在核实日志, 则显示日志面板
            if (!HRArrayUtils.isEmpty(InitVerifyLogServiceHelper.getVerifyLogByTask(task.getLong("id")))) {
                getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
                this.setVerifyLogPanelInfo(task);
            }
        }
    }

    /**
     * 核实日志列表
     */
    private void setVerifyLogPanelInfo(DynamicObject task) {
        // Embeds the verify log list into "advconchildpanelap4", filtered by the given task id;
        // both branches of verifyLogPanel target this same container.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("hric_innerlist");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("advconchildpanelap4");
        listShowParameter.setBillFormId("hric_verifytasklog");
        listShowParameter.setCustomParam("id", task.getLong("id"));
        getView().showForm(listShowParameter);
    }

    /**
     * Builds the parameter map that the embedded middle-table form receives. "hrictaskid" is the
     * batch id, replaced by the predecessor's id for a verification task. The source system
     * entries, including "implItemID", are added only when the plan has a source system.
     */
    private Map<String, Object> structTaskMap(long pkId, DynamicObject task) {
        Map<String, Object> taskMap = new HashMap<>();
        String taskType = task.getString("tasktype");
        DynamicObject implItemRel = task.getDynamicObject("implitemrel");
        taskMap.put("hrictaskid", pkId);
        if (HRStringUtils.equals(taskType, "C")) {//任务核实时，使用上级任务执行日志id查询列表
            // Reads the predecessor id through the "fbasedataid_id" field, without loading the
            // referenced object.
            taskMap.put("hrictaskid", task.getDynamicObjectCollection("pretask").get(0).getLong("fbasedataid_id"));
        }
        taskMap.put("tasktype", taskType);
        taskMap.put("taskstatus", task.getString("taskstatus"));
        taskMap.put("initformode", implItemRel.getString("initformode"));
        taskMap.put("taskleader", task.getDynamicObject("taskleader").getLong("id"));
        taskMap.put("pageId", getView().getPageId());
        DynamicObject belongPlan = task.getDynamicObject("belongplan");
        DynamicObject sourceSystem = belongPlan.getDynamicObject("sourcesystem");
        if (sourceSystem != null) {
            taskMap.put("sourcesystem", sourceSystem.getString("number"));
            taskMap.put("hricsourcesystemid", sourceSystem.getLong("id"));
            taskMap.put("implItemID", task.getDynamicObject("implitemrel").getLong("id"));
        }
        return taskMap;
    }

    /**
     * Runs the pre-checks for each operation and, when they all pass, opens the confirmation form.
     * The real work happens later in closedCallBack, whose action id is the op passed to
     * showConfirmPageForVerify. For example, "pass" and "nopass" both use "confirmCloseCallBack"
     * and are then told apart by the cached isPass value.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if ("finish".equals(eventArgs.getOperateKey())) {//完成任务
            long pkId = this.getPkId();
            DynamicObject task = InitTaskServiceHelper.getTask(pkId);
            //校验按钮是否具有操作权限
            if (!this.checkBtnPermissions(task, "finish")) {
                return;
            }
            if (!validateGroupTask(pkId)) {
                return;
            }
            String initForDataSource = getPageCache().get("initForDataSource");
            String message = "";
            // Data source "C" gets a plain confirmation; any other source shows the count of rows
            // synced or rolled back.
            if (HRStringUtils.equals(initForDataSource, "C")){
                message = ResManager.loadKDString("确定将任务标记成已完成吗？标记成已完成后将不可再对任务进行操作。", "InitTaskFormPlugin_15", "hrmp-hric-formplugin");
            } else {
                message = this.getConfirmMessage(task);
            }
            showConfirmPageForVerify(true, "finish", message);
        } else if ("pass".equals(eventArgs.getOperateKey())) {
            // A null task makes checkBtnPermissions load the page task itself.
            if (!this.checkBtnPermissions(null, "pass")) {
                return;
            }
            showConfirmPageForVerify(true, "confirmCloseCallBack", "");
        } else if (HRStringUtils.equals(eventArgs.getOperateKey(), "nopass")) {
            DynamicObject task = InitTaskServiceHelper.getTask(getPkId());
            // Not-pass applies to a verification task; the checks run against its execution task,
            // the first predecessor.
            DynamicObject executeTask = task.getDynamicObjectCollection("pretask").get(0).getDynamicObject("fbasedataid");
            // A pending completion callback for the execution task blocks the action before the
            // leader and status checks run.
            if (checkInitFinish(executeTask)) {
                this.getView().showMessage(String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s任务正在执行初始化完成服务，不能标记不通过", "InitTaskFormPlugin_28", "hrmp-hric-formplugin"), executeTask.getString("name")));
                return;
            }
            if (!checkBtnPermissions(task, "nopass")) {
                return;
            }
            // Status "A" in "initfinish" on the execution task or on its plan blocks the action;
            // the messages say the completion service has already run there.
            if (HRStringUtils.equals(executeTask.getString("initfinish"), "A")) {
                this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("%1$s任务已调用“更新初始化数据状态为已完成”服务，不能标记不通过", "InitTaskFormPlugin_16", "hrmp-hric-formplugin"), executeTask.getString("name")));
                return;
            }
            String belongPlanInitFinishStatus = task.getDynamicObject("belongplan").getString("initfinish");
            if (HRStringUtils.equals(belongPlanInitFinishStatus, "A")) {
                this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("%1$s所属计划%2$s已执行初始化完成服务，不能标记不通过", "InitTaskFormPlugin_17", "hrmp-hric-formplugin"),
                        executeTask.getString("name"), task.getDynamicObject("belongplan").getString("name")));
                return;
            }
            this.showConfirmPageForVerify(false, "confirmCloseCallBack", "");
        } else if (HRStringUtils.equals(eventArgs.getOperateKey(), "withdraw")) {
            DynamicObject task = InitTaskServiceHelper.getTask(this.getPkId());
            // Withdraw runs the same checks as not-pass, but against the page task itself rather
            // than its predecessor.
            if (checkInitFinish(task)) {
                this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("%1$s任务正在执行初始化完成服务，不能进行撤回", "InitTaskFormPlugin_29", "hrmp-hric-formplugin"), task.getString("name")));
                return;
            }
            if (!checkBtnPermissions(task, "withdraw")) {
                return;
            }
            if (HRStringUtils.equals(task.getString("initfinish"), "A")) {
                this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("%1$s任务已调用“更新初始化数据状态为已完成”服务，不能进行撤回", "InitTaskFormPlugin_18", "hrmp-hric-formplugin"), task.getString("name")));
                return;
            }
            String belongPlanInitFinishStatus = task.getDynamicObject("belongplan").getString("initfinish");
            if (HRStringUtils.equals(belongPlanInitFinishStatus, "A")) {
                this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("%1$s所属计划%2$s已执行初始化完成服务，不能进行撤回", "InitTaskFormPlugin_19", "hrmp-hric-formplugin"), task.getString("name"), task.getDynamicObject("belongplan").getString("name")));
                return;
            }
            this.showConfirmPageForVerify(false, "withdraw", ResManager.loadKDString("确定将任务撤回吗？撤回成功后当前任务回到处理中状态，依赖当前任务的任务则回到等待中状态。", "InitTaskFormPlugin_20", "hrmp-hric-formplugin"));
        } else if (HRStringUtils.equals(eventArgs.getOperateKey(), "refresh")) {
            // Refresh only redraws the view; the mutex was taken with "refresh" as its operation
            // key in initFormPage.
            getView().updateView();
        }
    }

    /**
     * Returns true when the group implementation item validation succeeds. Otherwise the response
     * data must be a map: a "msgType" of "warning" gives a message box and anything else an error
     * notification, and false is returned in both cases.
     */
    private boolean validateGroupTask(long taskId) {
        HrApiResponse<Map<String, Object>> validateResponse = iInitTaskDomainService.invokeGroupImplItemBizValidate(taskId);
        if (validateResponse.isSuccess()) {
            return validateResponse.isSuccess();
        }

        String msgType = (String) ((Map) validateResponse.getData()).get("msgType");

        if (Objects.equals("warning", msgType)) {
            getView().showMessage(validateResponse.getErrorMessage());
        } else {
            getView().showErrorNotification(validateResponse.getErrorMessage());
        }
        return false;
    }

    /**
     * 检查当前任务是否正在调用初始化完成回调接口
     *
     * @param task 当前任务
     * @return 正在执行回调任务, 返回true, 否则false
     */
    private boolean checkInitFinish(DynamicObject task) {
        //查询当前任务是否正在执行回调
        StringBuilder number = new StringBuilder();
        // A task counts as "running its completion callback" when a callback record exists whose
        // number is the task id as text; any record found blocks the action.
        number.append(task.getLong("id"));
        DynamicObject[] callBack = InitExecTaskCallbackServiceHelper.queryBasicInfoByNumbers(Collections.singletonList(number.toString()));
        return !CollectionUtils.isEmpty(Arrays.asList(callBack));
    }

    /**
     * Status "B" reports the count of sync-success rows, and every other status the count of
     * rollback-success rows. For example, a status "B" task with 12 synced rows gets the message
     * with 12.
     */
    private String getConfirmMessage(DynamicObject task) {
        return HRStringUtils.equals(task.getString("taskstatus"), "B") ?
                String.format(Locale.ROOT, ResManager.loadKDString("本次任务同步成功数据共%s条，确定将任务标记成已完成吗？标记成已完成后将不可再对任务进行操作。", "InitTaskFormPlugin_21", "hrmp-hric-formplugin"),
                        getMidPageCount(task, OperateEnum.SYNC.getSuccessStatus())) :
                String.format(Locale.ROOT, ResManager.loadKDString("本次任务回滚成功数据共%s条，确定将任务标记成已完成吗？标记成已完成后将不可再对任务进行操作。", "InitTaskFormPlugin_26", "hrmp-hric-formplugin"),
                        getMidPageCount(task, OperateEnum.ROLLBACK.getSuccessStatus()));
    }

    /**
     * @desc 校验按钮权限
     * @param task 任务, 为空时按当前页面任务查询
     * @param op 按钮标识
     * @return true/false
     */
    private boolean checkBtnPermissions(DynamicObject task, String op){
        // Checks, in order, that the user is the task leader and that the status allows the op:
        // finish and pass need "B" or "F", withdraw needs "C", and nopass needs "B" or "C". Any
        // other op passes on the leader check alone. The failure message shows the status's combo
        // display name.
        if(null == task){
            long pkId = this.getPkId();
            task = InitTaskServiceHelper.getTask(pkId);
        }
        long currId = UserServiceHelper.getCurrentUserId();
        if(task.getDynamicObject("taskleader").getLong("id") != currId){
            this.getView().showMessage(ResManager.loadKDString("非当前任务负责人, 不能进行此操作", "InitTaskFormPlugin_23", "hrmp-hric-formplugin"));
            return false;
        }

        boolean flag = true;
        if(HRStringUtils.equals(op, "finish") || HRStringUtils.equals(op, "pass")){
            flag = HRStringUtils.equals(task.getString("taskstatus"), "B") || HRStringUtils.equals(task.getString("taskstatus"), "F");
        }
        if(HRStringUtils.equals(op, "withdraw")){
            flag = HRStringUtils.equals(task.getString("taskstatus"), "C");
        }
        if(HRStringUtils.equals(op,"nopass")){
            flag = HRStringUtils.equals(task.getString("taskstatus"), "B") || HRStringUtils.equals(task.getString("taskstatus"), "C");
        }
        if(!flag){
            this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("当前任务是%s, 不能进行此操作", "InitTaskFormPlugin_24", "hrmp-hric-formplugin"), ((ComboProp)task.getDynamicObjectType().getProperty("taskstatus")).getItemByName(task.getString("taskstatus"))));
            return false;
        }
        return true;
    }

    /**
     * 根据不同状态获取不同的信息
     *
     * @param task 任务的DO
     * @param status 不同的操作对应的状态
     * @return 记录表上的信息
     */
    private int getMidPageCount(DynamicObject task, String status) {
        // Counts middle-table rows with the given init status for the task. The branch follows the
        // page's cached "haschildren" flag, not the task passed in. A standalone page queries one
        // table by the task id. Otherwise it sums over the sub-tasks; for example, two sub-tasks
        // with 3 and 5 matching rows give 8.
        if (Boolean.parseBoolean(getPageCache().get("haschildren"))) {
            long pkId = task.getLong("id");
            DynamicObject implItem = task.getDynamicObject("implitemrel");
            // A task without middle-table configuration counts as 0 rows instead of querying.
            if (implItem.getDynamicObject("middletableconf") == null) {
                return 0;
            }
            String number = implItem.getDynamicObject("middletableconf").getString("number");
            int count = InitMidTableServiceHelper.queryCount(number, new QFilter("hrictaskid", "=", pkId).and(new QFilter("initstatus", "=", status))
                    .toArray());
            return count;
        }

        List<DynamicObject> subTaskList = null;
        // For the page's own task the cached sub-task list is reused; for any other task its
        // sub-tasks are queried.
        if (task.getLong("id") == this.getPkId()) {
            subTaskList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(getPageCache().get("subTaskList"));
        } else {
            subTaskList = Arrays.asList(iInitTaskDomainService.getSubTaskByParentId(task.getLong("id")));
        }
        int count = 0;
        for (DynamicObject subTask : subTaskList) {
            long pkId = subTask.getLong("id");
            DynamicObject implItem = subTask.getDynamicObject("implitemrel");
            // Sub-tasks without middle-table configuration add nothing to the sum.
            if (implItem.getDynamicObject("middletableconf") == null) {
                continue;
            }
            String number = implItem.getDynamicObject("middletableconf").getString("number");
            count = count + InitMidTableServiceHelper.queryCount(number, new QFilter("hrictaskid", "=", pkId).and(new QFilter("initstatus", "=", status))
                    .toArray());
        }
        return count;
    }
    /**
     * 查找当前任务的后置任务中(不含核实任务)状态为C或存在同步成功数据的任务id
     * @param curTask 当前任务
     * @return 符合要求的id集合
     */
    private List<Long> getBeforeTaskIds(DynamicObject curTask) {
        // Collects the ids of post tasks, other than verification tasks, that already have status
        // "C" or at least one sync-success row. The caller shows these tasks, and a non-empty
        // result blocks withdraw and not-pass.
        List<Long> ids = new ArrayList<>();
        String taskType = curTask.getString("tasktype");
        // The number is taken before a verification task is replaced by its predecessor, so the
        // exclusion that follows compares against the original task's number.
        String taskNumber = curTask.getString("number");
        if (HRStringUtils.equals(taskType, "C")) {//任务核实时，使用上级任务查询
            DynamicObjectCollection preTasks = curTask.getDynamicObjectCollection("pretask");
            DynamicObject executeTask = preTasks.get(0).getDynamicObject("fbasedataid");
            curTask = executeTask;
        }
        DynamicObject[] afterTasks = InitTaskServiceHelper.getPostTask(curTask.getLong("id"));
        List<DynamicObject> afterTaskList = Arrays.asList(afterTasks).stream().filter(it -> !HRStringUtils.equals(it.getString("tasktype"), "C")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(afterTaskList)) {
            return ids;
        }
        for (DynamicObject task : afterTaskList) {
            // A post task is kept when its status is "C" or its sync-success count is above zero;
            // for example, status "B" with 0 rows is skipped, while status "B" with 4 rows is
            // kept.
            if ((!HRStringUtils.equals(task.getString("taskstatus"), "C") && this.getMidPageCount(task, OperateEnum.SYNC.getSuccessStatus()) <= 0)
                    || HRStringUtils.equals(task.getString("number"), taskNumber)) {
                continue;
            }
            ids.add((Long) task.get("id"));
        }
        return ids;
    }

    /**
     * 判断当前任务的后置任务中是否存在核实任务
     *
     * @return 是则返回true, 否则返回false
     */
    private boolean checkIsExistBeforeTask() {
        // Always looks at the page task's post tasks, whichever task the caller is working on.
        long pkId = this.getPkId();
        DynamicObject[] afterTaskList = InitTaskServiceHelper.getPostTask(pkId);
        return Arrays.asList(afterTaskList).stream().anyMatch(task -> HRStringUtils.equals(task.getString("tasktype"), "C"));
    }

    /**
     * @param evt         确认关闭的参数
     * @param isPass      不通过携带的参数
     * @param remake      不通过或通过携带的文本
     * @param isExecuteNext 是否打开下一个任务的参数
     * @desc 任务完成/通过
     */
    private void finishOrPassOp(MessageBoxClosedEvent evt, String isPass, ILocaleString remake, Boolean isExecuteNext) {
        // Runs finish or pass after confirmation, inside one transaction. Source "A" tasks update
        // the business table through a callback, and the rest update the task directly. It then
        // saves logs, optionally opens the next task, and finally closes or refreshes the page.
        // Any exception rolls the transaction back, and the page then stays open.
        if (evt.getResult() == MessageBoxResult.Yes) {
            TXHandle required = TX.required();
            long pkId = this.getPkId();
            DynamicObject task = null;
            String nextPageId = null;
            boolean flag = true;
            try {
                task = InitTaskServiceHelper.getTask(pkId);//当前任务
                String initForDataSource = task.getDynamicObject("implitemrel").getString("initfordatasource");
                // The task is treated as type "B" or else as a verification task; any non-"B" type
                // takes the first predecessor.
                DynamicObject executeTask;//如果当前任务是核实任务，就是用他的上级任务获取业务表的数据
                if (HRStringUtils.equals(task.getString("tasktype"), "B")) {
                    executeTask = task;
                } else {
                    executeTask = task.getDynamicObjectCollection("pretask").get(0).getDynamicObject("fbasedataid");
                }

                // The lock name is the prefix followed by the execution task id, for example
                // "task_processing_lock1001". treatingProgressing uses the same name, so finish or
                // pass and withdraw or not-pass on one execution task exclude each other.
                DLock dLock = DLock.create("task_processing_lock" + executeTask.getLong("id"));//增加锁，防止任务处理中的同时去操作
                try {
                    // A busy lock or a running group process is reported as
                    // TASK_IN_PROCESSING_ERROR, whose message is shown as-is by the handler
                    // instead of the generic failure text.
                    if (!dLock.tryLock() || checkTaskProgressIsProcessing(false)) {
                        throw new KDHricException(HRICErrorEnum.TASK_IN_PROCESSING_ERROR, task.getString("name"));
                    }
                    // Finish on a source "A" task with no verification post task goes through the
                    // task-finish callback. When the callback succeeds, "parentsonrel" runs with
                    // operate type "B".
                    if (HRStringUtils.equals("finish", evt.getCallBackId()) && !this.checkIsExistBeforeTask()
                            && HRStringUtils.equals("A", initForDataSource)) {
                        this.updateBizTableStatus(true, this.buildCallBackBo(evt.getCallBackId(), null, isPass, remake, true,
                                "exectask.callback.class.taskfinish", pkId, executeTask.getString("name")), task);
                        if (this.handleSuccess) {
                            this.invokeOperation(CURR_OPERATE_VERIFY, "B");
                        }
                    }
                    // Pass on a source "A" task also goes through the task-finish callback, with
                    // operate type "C" on success.
                    if (HRStringUtils.equals("pass", evt.getCallBackId()) &&
                            HRStringUtils.equals("A", initForDataSource)) {
                        this.updateBizTableStatus(true, this.buildCallBackBo(evt.getCallBackId(), null, isPass, remake, true,
                                "exectask.callback.class.taskfinish", pkId, executeTask.getString("name")), task);
                        if (this.handleSuccess) {
                            this.invokeOperation(CURR_OPERATE_VERIFY, "C");
                        }
                    }
                    // Direct completion for any source other than "A", or when a verification post
                    // task exists. This can also run after a pass callback on a source "A" task
                    // whose page task has a verification post task.
                    if (!HRStringUtils.equals("A", initForDataSource) || this.checkIsExistBeforeTask()) {
                        InitTaskServiceHelper.updateTaskFinish(task);
                        // The parent list is refreshed only when this page was opened from a
                        // "bos_list" view.
                        if (getView().getParentView() != null && HRStringUtils.equals(getView().getParentView().getEntityId(), "bos_list")) {
                            getView().getParentView().invokeOperation("refresh");
                            getView().sendFormAction(getView().getParentView());
                        }
                        if (HRStringUtils.equals("pass", evt.getCallBackId())) {
                            this.saveVerifyLog(isPass, remake);
                        }
                        if (HRStringUtils.equals("finish", evt.getCallBackId())) {
                            DynamicObject implItem = ImplItemListDaoHelper.getImplItemById(task.getDynamicObject("implitemrel").getLong("id"));
                            // Marks the implementation item's "isinitlog" as "B", saving only when
                            // it actually changes.
                            if (!HRStringUtils.equals(implItem.getString("isinitlog"), "B")) {
                                implItem.set("isinitlog", "B");
                                ImplItemListDaoHelper.updateImplItem(implItem);
                            }
                            // A top-level task with children saves its item log through the domain
                            // service; every other task uses the helper.
                            if (task.getDynamicObject("parent") == null && task.getBoolean("haschildren")) {
                                iImplInitLogDomainService.saveInitItemLog(task);
                            } else {
                                InitImplLogServiceHelper.saveInitItemLog(task);
                            }
                        }
                    }
                    if (isExecuteNext) {
                        nextPageId = openNextTask(pkId, task);
                    }
                } finally {
                    // The lock is released here, before the outer catch rolls back, so a failed
                    // attempt does not leave it held.
                    if (dLock != null) {
                        dLock.close();
                    }
                }
            } catch (Exception e) {
                LOG.error("[HRIC]FinishOrPass Service failed", e);
                required.markRollback();
                String errorCode = e instanceof KDHricException
                        ? ((KDHricException) e).getErrorCode().getCode() : "";
                flag = false;
                getView().showErrorNotification(
                        HRStringUtils.equals(errorCode, HRICErrorEnum.TASK_IN_PROCESSING_ERROR.get().getCode())
                                ? e.getMessage() : ResManager.loadKDString("操作失败，请稍后再试或联系系统管理员。", "InitTaskFormPlugin_25",
                                "hrmp-hric-formplugin"));
            } finally {
                // The transaction is closed before the page is closed or redirected; the page is
                // left open after a failure so the error stays visible.
                required.close();
                if (flag) {
                    this.closeAndRefreshParentPage(nextPageId, isExecuteNext);
                }
            }
            // Starts the async job after the transaction has closed, whether the operation
            // succeeded or failed.
            AsyncTaskServiceHelper.startJob();
        }
    }

    /**
     * 构建任务回调参数BO
     */
    private ExecTaskCallbackBo buildCallBackBo(final String op, final String oldOp, final String isPass, final ILocaleString remake, final boolean passed, final String callBack, final Long taskId, final String taskName) {
        // Builds the callback object. "op", "oldOp", "isPass", the task id and name, the current
        // user and the current time go in the main map; the remark goes in the other map. The
        // number is "<taskId>-<btnKey>", using the VERIFY key when passed and the INITCHECK key
        // otherwise. Each call gets a freshly generated id.
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> otherParam = new HashMap<>();
        param.put("op", op);
        param.put("oldOp", oldOp);
        param.put("isPass", isPass);
        param.put("taskId", taskId);
        param.put("userId", UserServiceHelper.getCurrentUserId());
        param.put("opTime", new Date());
        param.put("taskName", taskName);
        otherParam.put("remake", remake);
        StringBuilder number = new StringBuilder();
        number.append(taskId).append("-").append(passed ? OperateEnum.VERIFY.getBtnKey() : OperateEnum.INITCHECK.getBtnKey());
        return new ExecTaskCallbackBo(number.toString(), ID.genStringId(),
                callBack, param, otherParam);
    }

    /**
     * 打开下一个待处理状态的任务页
     *
     * @param pkId 任务ID
     * @return 下一页面id
     */
    private String openNextTask(long pkId, DynamicObject task) {
        // Finds the leader's next task of type "B" or "C" in status "B" or "F". It must sit at the
        // same or a later list sequence within the same global plan, and the page task is
        // excluded. The method returns the page id of the opened task, or null after showing a tip
        // when none is left.
        DynamicObject plan = task.getDynamicObject("belongplan");
        String structNumber = plan.getString("structnumber");
        // The global plan prefix is the struct number before the first "!", for example "P01!P02"
        // gives "P01". The like filter then matches every plan under it.
        String globalPlanStructNumber = structNumber.split("!")[0];
        // 查询下一个待处理任务
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hric_inittask");
        QFilter qFilter = new QFilter("id", "!=", pkId);
        qFilter.and(new QFilter("tasktype", "in", new String[]{"B", "C"}));
        qFilter.and(new QFilter("taskleader", "=", task.getDynamicObject("taskleader").getPkValue()));
        qFilter.and(new QFilter("taskstatus", "in", new String[]{"B", "F"}));
        qFilter.and(new QFilter("listseq", ">=", task.getInt("listseq")));
        qFilter.and(new QFilter("belongplan.structNumber", "like", globalPlanStructNumber + "%"));
        // With the query ordered by sequence ascending, then type ascending, then newest accept
        // time, queryOne yields a single row; ties at the same sequence go to type "B" before "C".
        DynamicObject nextTask = taskHelper.queryOne("id, name, listseq", qFilter.toArray(),
                "listseq asc, tasktype asc, taskaccepttime desc");
        if (nextTask != null) {
            return InitTaskFormUtils.showTaskPage(getView(), nextTask.getLong("id"),
                    nextTask.getString("name"), getView().getParentView());
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("已经是最后一个处理中的任务了", "InitTaskFormPlugin_44", "hrmp-hric-formplugin"));
        }
        return null;
    }

    /**
     * 执行操作
     *
     * @param operatName  操作定位符
     * @param operateType 操作类型
     */
    private void invokeOperation(String operatName, String operateType) {
        // The custom parameters are set before the invoke so that the "parentsonrel" operation can
        // read the button text and operate type.
        this.getView().getFormShowParameter().setCustomParam("btnname", operatName);
        this.getView().getFormShowParameter().setCustomParam("current_operate_type", operateType);
        this.getView().invokeOperation("parentsonrel");
    }

    /**
     * @param evt         确认关闭的参数
     * @param isExecuteNext 是否打开下一个任务的参数
     * @desc 撤回
     */
    private void withdrawOp(MessageBoxClosedEvent evt, Boolean isExecuteNext) {
        // Withdraw after confirmation. When a verification post task in status "C" exists, that
        // task is withdrawn through the not-pass path with oldOp "withdraw"; otherwise the task
        // itself is withdrawn. The next task opens only when treatingProgressing returned true.
        // Errors roll the transaction back and keep the page open.
        if (evt.getResult() == MessageBoxResult.Yes) {
            TXHandle required = TX.required();
            boolean flag = true;
            String nextPageId = null;
            try {
                long pkId = this.getPkId();
                DynamicObject task = InitTaskServiceHelper.getTask(pkId);
                // getWithDrawTask returns the page task unchanged when no post task is a
                // verification task in status "C".
                task = this.getWithDrawTask(task);
                if (!HRStringUtils.equals(task.getString("tasktype"), "C")) {
                    flag = this.treatingProgressing("withdraw", task, null, null, null);
                    if (this.handleSuccess) {
                        this.invokeOperation(CURR_OPERATE_ONGOING, "B");
                    }
                } else {
                    flag = this.treatingProgressing("nopass", task, null, null, "withdraw");
                    if (this.handleSuccess) {
                        this.invokeOperation(CURR_OPERATE_ONGOING, "C");
                    }
                }
                // treatingProgressing returns false when it showed the dependent-task page or a
                // running-callback message; the next task is then not opened.
                if (isExecuteNext && flag) {
                    nextPageId = this.openNextTask(pkId, task);
                }
            } catch (Exception e) {
                LOG.error("[HRIC]WithDrawOrNoPass failed", e);
                required.markRollback();
                String errorCode = e instanceof KDHricException
                        ? ((KDHricException) e).getErrorCode().getCode() : "";
                flag = false;
                getView().showErrorNotification(
                        HRStringUtils.equals(errorCode, HRICErrorEnum.TASK_IN_PROCESSING_ERROR.get().getCode())
                                ? e.getMessage() : ResManager.loadKDString("操作失败，请稍后再试或联系系统管理员。", "InitTaskFormPlugin_25",
                                "hrmp-hric-formplugin"));
            } finally {
                required.close();
                if (flag) {
                    this.closeAndRefreshParentPage(nextPageId, isExecuteNext);
                }
            }
            AsyncTaskServiceHelper.startJob();
        }
    }

    /**
     * @param evt         确认关闭的参数
     * @param isPass      不通过携带的参数
     * @param remake      不通过或通过携带的文本
     * @param isExecuteNext 是否打开下一个任务的参数
     * @desc 核实不通过
     */
    private void noPassOp(MessageBoxClosedEvent evt, String isPass, ILocaleString remake, Boolean isExecuteNext) {
        // Not-pass after confirmation. It carries the verify result and remark into
        // treatingProgressing, and runs "parentsonrel" with operate type "C" when a callback
        // succeeded. Errors roll back and keep the page open, as in the other handlers.
        if (evt.getResult() == MessageBoxResult.Yes) {
            TXHandle required = TX.required();
            boolean flag = true;
            String nextPageId = null;
            try {
                long pkId = this.getPkId();
                DynamicObject task = InitTaskServiceHelper.getTask(pkId);
                flag = this.treatingProgressing("nopass", task, isPass, remake, null);
                if (this.handleSuccess) {
                    this.invokeOperation(CURR_OPERATE_ONGOING, "C");
                }
                if (isExecuteNext && flag) {
                    nextPageId = this.openNextTask(pkId, task);
                }
            } catch (Exception e) {
                LOG.error("[HRIC]WithDrawOrNoPass failed", e);
                required.markRollback();
                String errorCode = e instanceof KDHricException
                        ? ((KDHricException) e).getErrorCode().getCode() : "";
                flag = false;
                getView().showErrorNotification(
                        HRStringUtils.equals(errorCode, HRICErrorEnum.TASK_IN_PROCESSING_ERROR.get().getCode())
                                ? e.getMessage() : ResManager.loadKDString("操作失败，请稍后再试或联系系统管理员。", "InitTaskFormPlugin_25",
                                "hrmp-hric-formplugin"));
            } finally {
                required.close();
                if (flag) {
                    this.closeAndRefreshParentPage(nextPageId, isExecuteNext);
                }
            }
        }
    }

    /**
     * 获取撤回状态的核实任务
     *
     * @param task 实施项任务
     * @return 核实任务
     */
    private DynamicObject getWithDrawTask(DynamicObject task) {
        // Returns the first post task that is a verification task in status "C", or the given task
        // when there is none or the lookup returns null.
        DynamicObject[] afterTaskList = InitTaskServiceHelper.getPostTask(task.getLong("id"));
        if (null == afterTaskList) {
            return task;
        }
        for (DynamicObject afterTask : afterTaskList) {
            if (HRStringUtils.equals(afterTask.getString("taskstatus"), "C")
                    && HRStringUtils.equals(afterTask.getString("tasktype"), "C")) {
                return afterTask;
            }
        }
        return task;
    }

    /**
     * @param op      按钮标识
     * @param task    待办任务
     * @param isPass  核实不通过时的判断
     * @param remake  核实不通过时的备注
     * @param oldOp   原来的操作类型
     * @desc 待办任务的进行中的操作
     */
    private boolean treatingProgressing(String op, DynamicObject task, String isPass, ILocaleString remake, String oldOp) {
        // Shared core of withdraw and not-pass. Dependent tasks first divert to a confirmation
        // page. Under the execution-task lock, a source "A" standalone task is then handled by the
        // withdraw callback. Every other task is set back through updateTaskNegative, and for
        // not-pass also its predecessor, with a verify log and notifications. It returns false
        // only when it stopped early to show something.
        List<Long> ids = this.getBeforeTaskIds(task);
        // Any post task with status "C" or synced rows blocks the action; the ids are passed to
        // the confirmation page and nothing is changed.
        if (!CollectionUtils.isEmpty(ids)) {
            this.showTipPage(ids);
            return false;
        }
        DynamicObject implItemRel = task.getDynamicObject("implitemrel");
        String initForDataSource = implItemRel.getString("initfordatasource");
        boolean flag = true;
        DynamicObject executeTask = HRStringUtils.equals(task.getString("tasktype"), "B") ? task : task.getDynamicObjectCollection("pretask").get(0).getDynamicObject("fbasedataid");
        DLock dLock = DLock.create("task_processing_lock" + executeTask.getLong("id"));
        try {
            if (!dLock.tryLock() || checkTaskProgressIsProcessing(false)) {
                throw new KDHricException(HRICErrorEnum.TASK_IN_PROCESSING_ERROR, task.getString("name"));
            }
            // A pending completion callback stops the action with a withdraw or not-pass message
            // chosen by getTipsMessage.
            if (checkInitFinish(executeTask)) {
                this.getView().showMessage(getTipsMessage(op, oldOp, executeTask));
                return false;
            }
            // The callback path needs source "A", a standalone page, and for withdraw also no
            // verification post task. It clears flag so that the direct update that follows is
            // skipped.
            if (HRStringUtils.equals("withdraw", op) && !this.checkIsExistBeforeTask()
                    && HRStringUtils.equals("A", initForDataSource)
                    && Boolean.parseBoolean(getPageCache().get("haschildren"))) {
                flag = false;
                this.updateBizTableStatus(false, this.buildCallBackBo(op, oldOp, isPass, remake, false,
                        "exectask.callback.class.taskwithdraw", task.getLong("id"), executeTask.getString("name")), task);
            }
            if (HRStringUtils.equals("nopass", op) && HRStringUtils.equals("A", initForDataSource)
                    && Boolean.parseBoolean(getPageCache().get("haschildren"))) {
                flag = false;
                this.updateBizTableStatus(false, this.buildCallBackBo(op, oldOp, isPass, remake, false,
                        "exectask.callback.class.taskwithdraw", task.getLong("id"), executeTask.getString("name")), task);
            }
            if (flag) {
                // Direct path: the task is set back first; for not-pass the predecessor follows.
                InitTaskServiceHelper.updateTaskNegative(task, null);
                if (HRStringUtils.equals("nopass", op)) {
                    // The verify log is saved only when both a result and a remark exist; the
                    // withdraw-as-not-pass path passes nulls and saves none.
                    if (HRStringUtils.isNotEmpty(isPass) && null != remake) {
                        this.saveVerifyLog(isPass, remake);
                    }
                    List<InitMessageInfo> infoList = new ArrayList<>();
                    // The predecessor is reloaded by id, and its negative update also receives its
                    // implementation item id.
                    DynamicObject preTask = InitTaskServiceHelper.getTask(task.getDynamicObjectCollection("pretask").get(0).getDynamicObject("fbasedataid").getLong("id"));
                    if (null != preTask) {
                        InitTaskServiceHelper.updateTaskNegative(preTask, preTask.getDynamicObject("implitemrel").getLong("id"));
                        // When the not-pass comes from a withdraw, the notification is about the
                        // verification task; otherwise it is about the predecessor.
                        if (HRStringUtils.equals(oldOp, "withdraw")) {
                            this.buildInfo(task, infoList);
                        } else {
                            this.buildInfo(preTask, infoList);
                        }
                    }
                    if (!CollectionUtils.isEmpty(infoList)) {
                        MessageSendServiceHelper.saveMessage(infoList);
                    }
                }
            }
        } finally {
            if (dLock != null) {
                dLock.close();
            }
        }
        // Also returns true when the callback path was taken, whether or not the callback
        // succeeded; success is reported separately through handleSuccess.
        return true;
    }

    /**
     * The withdraw text is chosen when either the current or the original op is withdraw;
     * otherwise the not-pass text is used.
     */
    private String getTipsMessage(String op, String oldOp, DynamicObject task) {
        return HRStringUtils.equals(op, "withdraw") || HRStringUtils.equals(oldOp, "withdraw") ?
                String.format(Locale.ROOT, ResManager.loadKDString("%1$s任务正在执行初始化完成服务，不能进行撤回", "InitTaskFormPlugin_29", "hrmp-hric-formplugin"),
                        task.getString("name")) : String.format(Locale.ROOT, ResManager.loadKDString("%1$s任务正在执行初始化完成服务，不能标记不通过", "InitTaskFormPlugin_28", "hrmp-hric-formplugin"), task.getString("name"));
    }

    /**
     * 待办任务信息拼装
     */
    private void buildInfo(DynamicObject preTask, List<InitMessageInfo> infoList) {
        // Reloads the task, because its type decides the message: type "C" gets the waiting text
        // and any other type the processing text. One notification is appended for the task's
        // recipients, as built by the message helper.
        DynamicObject result = InitTaskServiceHelper.getTask(preTask.getLong("id"));
        String content = "";
        if (HRStringUtils.equals(result.getString("tasktype"), "C")) {
            content = String.format(Locale.ROOT, MESSAGE_CONTENT_TWO, preTask.getString("name"));
        } else {
            content = String.format(Locale.ROOT, MESSAGE_CONTENT, preTask.getString("name"));
        }
        InitMessageInfo info = MessageSendServiceHelper.buildTaskMessage(result, MESSAGE_TITLE, MESSAGE_TAG, content);
        infoList.add(info);
    }

    /**
     * 展示辅助确认界面
     */
    private void showTipPage(List<Long> ids) {
        // Opens the operation confirmation modal with the page task id and the blocking task ids;
        // it has no close callback, so closing it does not continue the operation.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hric_operationconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("id", this.getView().getFormShowParameter().getCustomParam("id"));
        customParam.put("taskentity", ids);
        parameter.setCustomParams(customParam);
        this.getView().showForm(parameter);
    }

    /**
     * 展示操作确认界面
     */
    private void showConfirmPageForVerify(boolean isPass, String op, String message) {
        // Opens the verify tip modal. The op becomes the close-callback id, which selects the
        // branch in closedCallBack. closedCallBack acts only when the keys "isPass<id>" or
        // "executenext" are then present in this page's cache.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hric_verifytip");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("isPass", isPass);
        customParam.put("op", op);
        customParam.put("messagelabel", message);
        customParam.put("id", this.getView().getFormShowParameter().getCustomParam("id"));
        parameter.setCustomParams(customParam);
        parameter.setCloseCallBack(new CloseCallBack(this, op));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Branches on the callback id. "confirmCloseCallBack" needs a cached isPass for this task,
        // "finish" and "withdraw" need a cached "executenext", and without them closing the tip
        // does nothing. The cache is cleared before the handler runs, so the same values are not
        // reused by a later callback.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "confirmCloseCallBack") &&
                !HRStringUtils.isEmpty(this.getView().getPageCache().get("isPass" + this.getView().getFormShowParameter().getCustomParam("id")))) {
            String isPass = this.getView().getPageCache().get("isPass" + this.getView().getFormShowParameter().getCustomParam("id"));
            // The returned map is copied into a locale string and stored as the verify remark.
            Map map = (Map) closedCallBackEvent.getReturnData();
            ILocaleString localeString = new LocaleString();
            localeString.putAll(map);
            boolean isExecuteNext = Boolean.parseBoolean(this.getView().getPageCache().get("executenext"));
            this.removeCacheForVerify();
            // Only the exact text "true" runs pass; any other cached value runs not-pass.
            if (Boolean.TRUE.toString().equals(isPass)) {
                this.finishOrPassOp(new MessageBoxClosedEvent(this.getView(), "pass", MessageBoxResult.Yes.getValue()), isPass, localeString, isExecuteNext);
            } else {
                this.noPassOp(new MessageBoxClosedEvent(this.getView(), "nopass", MessageBoxResult.Yes.getValue()), isPass, localeString, isExecuteNext);
            }
        } else if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "finish") &&
                !HRStringUtils.isEmpty(this.getView().getPageCache().get("executenext"))) {
            boolean isExecuteNext = Boolean.parseBoolean(this.getView().getPageCache().get("executenext"));
            this.removeCacheForVerify();
            this.finishOrPassOp(new MessageBoxClosedEvent(this.getView(), "finish", MessageBoxResult.Yes.getValue()), null, null, isExecuteNext);
        } else if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "withdraw") &&
                !HRStringUtils.isEmpty(this.getView().getPageCache().get("executenext"))) {
            boolean isExecuteNext = Boolean.parseBoolean(this.getView().getPageCache().get("executenext"));
            this.removeCacheForVerify();
            this.withdrawOp(new MessageBoxClosedEvent(this.getView(), "withdraw", MessageBoxResult.Yes.getValue()), isExecuteNext);
        }
    }

    /**
     * Removes both values the tip form leaves in the cache; the isPass key includes the task id,
     * for example "isPass1001".
     */
    private void removeCacheForVerify() {
        this.getView().getPageCache().remove("isPass" + this.getView().getFormShowParameter().getCustomParam("id"));
        this.getView().getPageCache().remove("executenext");
    }

    private void saveVerifyLog(String isPass, ILocaleString remake) {
        // Writes one verify log row for the page task, stamped with the current time and user; the
        // result text comes from getPassResult.
        DynamicObject verifyLog = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_verifytasklog"));
        verifyLog.set("verifytaskid", this.getView().getFormShowParameter().getCustomParam("id"));
        verifyLog.set("verifydate", new Date());
        verifyLog.set("verifyresult", this.getPassResult(isPass));
        verifyLog.set("verifyperson", UserServiceHelper.getCurrentUserId());
        verifyLog.set("remake", remake);
        InitVerifyLogServiceHelper.saveVerifyLog(verifyLog);
    }

    /**
     * Exactly "true" maps to the pass text; null or any other value maps to the not-pass text.
     */
    private String getPassResult(final String isPass) {
        return Boolean.TRUE.toString().equals(isPass) ? this.PASS : this.NOPASS;
    }

    /**
     * 回调具体的业务接口，更新业务表中的初始化状态
     *
     * @param passed     操作是否成功
     * @param callbackBo 回调参数
     * @param task       任务
     */
    private void updateBizTableStatus(final boolean passed, final ExecTaskCallbackBo callbackBo, DynamicObject task) {
        // On a standalone page the middle table comes from the given task's own implementation
        // item, read before a verification task is swapped for its predecessor. The status update
        // then runs on the predecessor's id. On a group page every cached sub-task contributes its
        // own table to one batch update. A missing middle-table configuration fails with a null
        // pointer.
        if (Boolean.parseBoolean(getPageCache().get("haschildren"))) {
            String entityCode = task.getDynamicObject("implitemrel").getDynamicObject("middletableconf").getString("number");
            if (HRStringUtils.equals(task.getString("tasktype"), "C")) {
                //当前任务为核实任务时,更新上级任务的业务表
                task = task.getDynamicObjectCollection("pretask").get(0).getDynamicObject("fbasedataid");
            }
            this.handleSuccess = InitMidTableServiceHelper.updateBizTableStatusForSignTask(entityCode, task.getLong("id"), passed, callbackBo);
        } else {
            IMidTableDomainService iMidTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);
            List<DynamicObject> subTaskList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(getPageCache().get("subTaskList"));
            List<MidTableHandleInfo> subTaskHandleInfoList = new ArrayList<>(subTaskList.size());
            subTaskList.forEach(subTask -> {
                String entityCode = subTask.getDynamicObject("implitemrel").getDynamicObject("middletableconf").getString("number");
                MidTableHandleInfo midTableHandleInfo = new MidTableHandleInfo(subTask.getLong("id"), entityCode, callbackBo);
                subTaskHandleInfoList.add(midTableHandleInfo);
            });
            handleSuccess = iMidTableDomainService.batchUpdateBizTableStatusForSignTask(task.getLong("id"), callbackBo, subTaskHandleInfoList);
        }
    }

    /**
     * 数据核实任务的页面赋值
     *
     * @param task        任务
     * @param taskMap     主要数据的map
     * @param implItemRel 实施项
     */
    private void dataValidTaskPageAssignment(DynamicObject task, Map<String, Object> taskMap, DynamicObject implItemRel) {
        // For a type "C" task with source "A", fills the verification description and the
        // middle-table summary. Source "C" fills both the verification and the input descriptions,
        // and on a non-standalone page also shows "manualcontainer" and embeds the middle table
        // there. Any other source only records the source in taskMap.
        String initForDataSource = implItemRel.getString("initfordatasource");
        taskMap.put("initfordatasource", initForDataSource);
        if (HRStringUtils.equals("A", initForDataSource)) {//签收表数据初始化
            this.verifyOrExcuteInit(implItemRel, null, "checkpagedesc_1", "checkpagepanel_1");//展示核实描述
            this.middleTableInit(task, taskMap, implItemRel, "mediatetblsummar");
        } else if (HRStringUtils.equals(initForDataSource, "C")){
            this.verifyOrExcuteInit(implItemRel, null, "checkpagedesc_1", "checkpagepanel_1");
            this.verifyOrExcuteInit(implItemRel, "implitemsummar", "executepagedesc", "executepagepanel");
            if(!ConvertUtils.toBoolean(this.getPageCache().get("haschildren"))){
                this.getView().setVisible(true, "manualcontainer");
                this.middleTableInit(task, taskMap, implItemRel, "manualsummar");
            }
        }
    }

    /**
     * 实施项任务的页面赋值
     */
    private void implItemTaskPageAssignment(DynamicObject task, Map<String, Object> taskMap, DynamicObject implItemRel) {
        // Works like the type "C" variant, but any source other than "A" takes the second branch.
        String initForDataSource = implItemRel.getString("initfordatasource");
        taskMap.put("initfordatasource", initForDataSource);
        if (HRStringUtils.equals("A", initForDataSource)) {//签收表数据初始化
            this.verifyOrExcuteInit(implItemRel, null, "checkpagedesc", "checkpagepanel");//展示核实描述
            this.middleTableInit(task, taskMap, implItemRel, "mediatetblsummar");
        } else {
            this.verifyOrExcuteInit(implItemRel, null, "checkpagedesc", "checkpagepanel");
            this.verifyOrExcuteInit(implItemRel, "implitemsummar", "executepagedesc", "executepagepanel");
            if(!ConvertUtils.toBoolean(this.getPageCache().get("haschildren"))){
                this.getView().setVisible(true, "manualcontainer");
                this.middleTableInit(task, taskMap, implItemRel, "manualsummar");
            }
        }
    }
    /**
     * 初始化数据来源的枚举值,对面板隐藏的控制, 数据核实型 的隐藏面板控制
     *
     * @param initfordatasource 初始化数据来源
     */
    private void dataValidTaskHidePanel(String initfordatasource) {
        // Sources other than "A" and "C" leave all panels visible.
        if (HRStringUtils.equals("A", initfordatasource)) {
            getView().setVisible(Boolean.FALSE, new String[]{"verifypanel", "excutepanel"});
        } else if (HRStringUtils.equals(initfordatasource, "C")){
            getView().setVisible(Boolean.FALSE, new String[]{"middletablepanel", "verifypanel"});
        }
    }

    /**
     * 隐藏面板 实施项任务的隐藏面板控制
     * @param initfordatasource 初始化数据来源
     */
    private void implItemTaskHidePanel(String initfordatasource) {
        // Unlike the type "C" variant, every source other than "A" hides the middle-table panel.
        if (HRStringUtils.equals("A", initfordatasource)) {
            getView().setVisible(Boolean.FALSE, new String[]{"verifypanel_v", "excutepanel"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"middletablepanel", "verifypanel_v"});
        }
    }

    /**
     * 其他实施项的信息提示面板隐藏(即前置任务的实施项业务数据来源均不为从缓存表引入时，则不显示)
     */
    private void hideTipMsgPanel(String initfordatasource, DynamicObject task) {
        // 默认隐藏，根据实际情况在条件判断中显示
        getView().setVisible(false, new String[]{"manualcontainer"});

        // 数据来源为 C 时才需要判断前置任务实施项的业务数据来源
        if (!HRStringUtils.equals(initfordatasource, "C")) {
            // For source "C" the tip panel stays visible only if at least one predecessor's
            // implementation item has source "A". A task with no predecessors hides it, since an
            // empty stream matches nothing.
            return;
        }
        DynamicObjectCollection preTasks = task.getDynamicObjectCollection("pretask");
        List<Long> preTaskImplItemIdList = preTasks.stream()
                .map(dyn -> dyn.getDynamicObject("fbasedataid").getDynamicObject("implitemrel").getLong("id"))
                .collect(Collectors.toList());
        // 上级任务的实施项信息,即对应初始化方式
        DynamicObject[] implItems = ImplItemListDaoHelper.getImplItemObjectByIds("initfordatasource", preTaskImplItemIdList);

        //如果存在一个以上从表引入任务,则不隐藏信息提示面板
        boolean isVisible = Arrays.stream(implItems)
                .anyMatch(dyn -> HRStringUtils.equals("A", dyn.getString("initfordatasource")));
        if (!isVisible) {
            getView().setVisible(Boolean.FALSE, new String[]{"tipmsgpanel"});
        }

    }

    /**
     * 根据不同的初始化任务状态对按钮进行隐藏
     *
     * @param taskStatus 任务状态
     */
    private void dataValidTaskHideBtn(String taskStatus) {
        // Hides buttons by status without first showing any; statuses other than A to D leave the
        // visibility from the form as it is.
        switch (taskStatus) {
            case "A":
            case "D":
                getView().setVisible(Boolean.FALSE, btnList.toArray(new String[0]));
                break;
            case "B":
                getView().setVisible(Boolean.FALSE, new String[]{"finish", "withdraw"});
                break;
            case "C":
                getView().setVisible(Boolean.FALSE, new String[]{"finish", "withdraw", "pass"});
                break;
        }
    }

    /**
     * 根据不同的初始化任务状态对实施项任务的按钮进行隐藏
     * @param taskStatus 任务状态
     */
    private void implItemTaskHideBtn(String taskStatus) {
        // Shows all four buttons first so that each status only hides what it forbids; for
        // example, "C" leaves only "withdraw" visible.
        getView().setVisible(Boolean.TRUE, btnList.toArray(new String[0]));
        switch (taskStatus) {
            case "A":
            case "D":
            case "E":
                getView().setVisible(Boolean.FALSE, btnList.toArray(new String[0]));
                break;
            case "B":
            case "F":
                getView().setVisible(Boolean.FALSE, new String[]{"withdraw", "pass", "nopass"});
                break;
            case "C":
                getView().setVisible(Boolean.FALSE, new String[]{"finish", "nopass", "pass"});
                break;
        }
    }

    /**
     * 卡片初始化
     *
     * @param task 任务参数
     */
    private void cardInit(final DynamicObject task) {
        // A task with no name in the current language shows "-"; the other labels are set without
        // a fallback.
        String taskName = MuliLangUtils.getMuliLangVal(task.getLocaleString("name"));
        ((Label) this.getView().getControl("taskname"))
                .setText(HRStringUtils.isNotEmpty(taskName) ? taskName : "-");
        ((Label) this.getView().getControl("tasknumber")).setText(task.getString("number"));
        ((Label) this.getView().getControl("taskperson")).setText(
                MuliLangUtils.getMuliLangVal(task.getDynamicObject("taskleader").getLocaleString("name")));
        // 初始化任务类型
        this.labelAssignment(task, "tasktype", "tasktype");
        // 任务状态根据枚举值显示不同颜色
        this.labelAssignment(task, "taskstatus", "taskstatus");
        // 所属计划
        ((Label) this.getView().getControl("belongplan")).setText(
                MuliLangUtils.getMuliLangVal(task.getDynamicObject("belongplan").getLocaleString("name")));
        // 任务接收时间
        ((Label) this.getView().getControl("taskaccepttime"))
                .setText(DateUtils.date2OnlyString(task.getDate("taskaccepttime")));
        // 任务开始时间
        ((Label) this.getView().getControl("taskbegintime"))
                .setText(DateUtils.date2OnlyString(task.getDate("taskbegintime")));
        // 任务结束时间
        ((Label) this.getView().getControl("taskendtime"))
                .setText(DateUtils.date2OnlyString(task.getDate("taskendtime")));
        // 任务描述
        ((Label) this.getView().getControl("description")).setText(String.format(Locale.ROOT, ResManager.loadKDString("任务描述：%s",
                "InitTaskFormPlugin_42", "hrmp-hric-formplugin"),task.getDynamicObject("implitemrel").getString("description")));
        // 获取实施任务是否存在实施向导
        boolean isExistAttachment = ServiceFactory.getService(IAttachmentDataService.class).isExistAttachment(
                task.getDynamicObject("implitemrel").getLong("id"));
        // 存在实施向导时才显示向导入口
        this.getView().setVisible(isExistAttachment, "guide");
    }

    /**
     * 中间表Map
     *
     * @param task        任务实体
     * @param taskMap     任务map
     * @param implItemRel 实施项
     * @param abstractLable 标志
     */
    private void middleTableInit(DynamicObject task, Map<String, Object> taskMap, DynamicObject implItemRel, String abstractLable) {
        // Only the middle-table summary label shows the data source's display name; the manual
        // variant just embeds the form.
        if (HRStringUtils.equals("mediatetblsummar", abstractLable)) {
            this.labelAssignment(implItemRel, abstractLable, "initfordatasource");
        }
        this.showTaskTag(task, taskMap, abstractLable);
    }

    /**
     * 中间表
     *
     * @param task        任务实体
     * @param taskMap     任务map
     * @param abstractLable 标志
     */
    private void showTaskTag(DynamicObject task, Map<String, Object> taskMap, String abstractLable) {
        // Embeds the middle-table tag form into either "manualcontainer" or "midtablecontainer".
        // The whole task is passed serialized and taskMap is passed as is. The embedded page id is
        // cached under "mid_page_id".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hric_moretagfortask");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        if (HRStringUtils.equals("manualsummar", abstractLable)) {
            parameter.getOpenStyle().setTargetKey("manualcontainer");
        } else {
            parameter.getOpenStyle().setTargetKey("midtablecontainer");
        }
        parameter.setCustomParam("taskid", SerializationUtils.serializeToBase64(task));
        parameter.setCustomParam("hric_inittaskform", taskMap);
        getPageCache().put("mid_page_id", parameter.getPageId());
        getView().showForm(parameter);
    }

    /**
     * 设置按钮状态
     *
     * @param isAllow 是否可用
     */
    private void setBtnStatus(Boolean isAllow) {
        // Also toggles "refresh", so a page without the mutex cannot refresh either.
        getView().setEnable(isAllow, btnList.toArray(new String[0]));
        getView().setEnable(isAllow, new String[]{"refresh"});
    }

    /**
     * 核实和实施初始化
     *
     * @param implItemRel 实施项
     * @param abstractLable    摘要
     * @param pagedesc    页面描述
     * @param panel       面板
     */
    private void verifyOrExcuteInit(DynamicObject implItemRel, String abstractLable, String pagedesc, String panel) {
        // Fills a description field and the link panel for either input mode, when a summary label
        // is given, or check mode. An empty page address hides the mapped panel. Otherwise the
        // address JSON is parsed into links, cached as "<type>MenuPageCache" and turned into panel
        // controls, unless there are no links or the page is a repeat opening.
        if (reloadMidTable) {
            return;
        }
        ILocaleString desc = new LocaleString();
        String pageaddr;
        String type;
        if (HRStringUtils.isNotEmpty(abstractLable)) {
            this.labelAssignment(implItemRel, abstractLable, "initfordatasource");
            desc = implItemRel.getLocaleString("descforinput");
            pageaddr = implItemRel.getString("inputpageaddr");
            type = "input";
        } else {
            desc = implItemRel.getLocaleString("descforverification");
            pageaddr = implItemRel.getString("checkpageaddr");
            type = "check";
        }
        this.getModel().setValue(pagedesc, desc);
        if (HRStringUtils.isEmpty(pageaddr)) {
            getView().setVisible(Boolean.FALSE, new String[]{getPanel(panel)});
            return;
        }
        // The JSON is a map from a numeric position to an entry with "key" and "value" fields; the
        // "maxcount" entry is not a link and is dropped.
        Map<String, Map<String, String>> linkPageMaps = (Map) SerializationUtils.fromJsonString(pageaddr, Map.class);
        linkPageMaps.remove("maxcount");  //移除最大数量的key
        this.getPageCache().put(type + "MenuPageCache", SerializationUtils.toJsonString(linkPageMaps));
        List<ImmutableTriple<String, String, String>> linkTriple = this.getLinkTriple(linkPageMaps);
        if (linkTriple == null || this.taskPageIsRepeatOpening()) {
            return;
        }
        this.addLinkPanel(linkTriple, type, panel);
    }

    /**
     * The check panels map across templates: "checkpagepanel_1" hides "verifypanel_v" and
     * "checkpagepanel" hides "verifypanel"; any other name hides "excutepanel".
     */
    private String getPanel(String panel) {//当前有两套任务/子级实施项任务模板，因此根据页面条件选择面板进行隐藏
        if(HRStringUtils.equals(panel, "checkpagepanel_1")){
            return "verifypanel_v";
        } else if(HRStringUtils.equals(panel, "checkpagepanel")){
            return "verifypanel";
        }
        return "excutepanel";
    }

    /**
     * A missing "RepeatOpening" parameter counts as false; a non-Boolean value would fail the
     * cast.
     */
    private Boolean taskPageIsRepeatOpening() {
        return (Boolean) Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("RepeatOpening")).orElse(Boolean.FALSE);
    }

    /**
     * Each entry becomes a triple of map key, "key" field and "value" field; an empty map gives
     * null, so no panel is built.
     */
    private List<ImmutableTriple<String, String, String>> getLinkTriple(Map<String, Map<String, String>> linkPageMaps) {
        List<ImmutableTriple<String, String, String>> linkTriple = new ArrayList<>(linkPageMaps.size());
        if (ObjectUtils.isEmpty(linkPageMaps)) {
            return null;
        } else {
            linkPageMaps.forEach((key, val) -> {
                linkTriple.add(ImmutableTriple.of(key, val.get("key"), val.get("value")));
            });
            return linkTriple;
        }
    }

    /**
     * Builds one flex control per link, with position taken from the map key, which must parse as
     * an integer. A value containing "pageUrl" is built from the link itself, any other from the
     * app menu found by the middle and right parts. When a menu is not found the method returns
     * and adds no controls at all.
     */
    private void addLinkPanel(List<ImmutableTriple<String, String, String>> linkTriple, String type, String panel) {
        List<Map<String, Object>> list = new ArrayList<>(linkTriple.size());
        for (ImmutableTriple<String, String, String> link : linkTriple) {
            FlexPanelAp flexAp;
            if (link.getRight().contains("pageUrl")) {
                flexAp = this.createFlexAp(type, link, null, Integer.parseInt(link.getLeft()), null);
            } else {
                AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo(link.getMiddle(), link.getRight());
                if (ObjectUtils.isEmpty(appMenuInfo)) {
                    return;
                }
                flexAp = this.createFlexAp(type, null, appMenuInfo, Integer.parseInt(link.getLeft()), null);
            }
            list.add(flexAp.createControl());
        }
        Container c = (Container) this.getView().getControl(panel);
        List<String> panelIdList = list.stream().map(it -> ConvertUtils.toString(it.get("id"))).collect(Collectors.toList());
        String[] panels = panelIdList.toArray(new String[panelIdList.size()]);
        // Controls with the same ids are deleted before being added, so rebuilding the panel
        // replaces the links instead of duplicating them.
        c.deleteControls(panels);
        c.addControls(list);
    }

    /**
     * 将下拉字段的显示名称赋值到标签, 任务状态标签按状态设置颜色
     * @param implItemRel 数据对象
     * @param abstractLable  标签标识
     * @param initForDatasource 下拉字段标识
     */
    private void labelAssignment(DynamicObject implItemRel, String abstractLable, String initForDatasource) {
        //选择控件为enum类型 根据枚举值获取
        ((Label) this.getView().getControl(abstractLable)).setText(
                ((ComboProp) implItemRel.getDynamicObjectType().getProperty(initForDatasource)).getItemByName(
                        implItemRel.getString(initForDatasource)));
        // 获取任务状态,并根据指定颜色标识
        if (HRStringUtils.equals(abstractLable, "taskstatus")) {
            // The label shows the combo display name of the field's stored value. Only the
            // "taskstatus" label also gets a font color ("fc") from ColorEnum for that status.
            String taskStatus = implItemRel.getString("taskstatus");
            this.getView().updateControlMetadata(abstractLable, new HashMap<String, Object>() {
                {
                    this.put("fc", ColorEnum.getColorByStatus(taskStatus));
                }
            });
        }
    }

    /**
     * With a next page id and "open next" chosen, the next tab is activated, its actions are sent
     * and this page closes; otherwise this page just redraws.
     */
    private void closeAndRefreshParentPage(String nextPageId, Boolean isExecuteNext) {
        if (isExecuteNext && HRStringUtils.isNotEmpty(nextPageId)) {
            OpenPageUtils.activeTab(nextPageId, SessionManager.getCurrent().getView(nextPageId));
            this.getView().sendFormAction(SessionManager.getCurrent().getView(nextPageId));
            this.getView().close();
        } else {
            this.getView().updateView();
        }
    }
}
