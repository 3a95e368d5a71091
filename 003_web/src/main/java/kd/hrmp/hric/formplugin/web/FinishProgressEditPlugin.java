/*
 * Runs the progress dialog for plan or task initialization. On its first progress tick it
 * dispatches a scheduled job described by the serialized JobFormInfo custom parameter. Later ticks
 * poll the scheduler and the intermediate-table callback records to update the bar, the percent
 * label and up to three in-progress task names. The start flag, finish flags and task id are kept
 * in the page cache, while queryTaskExecSituation refills the count fields before every decision
 * that uses them. On completion the dialog shows a success or failed panel, writes a service log
 * and sends a system message. Closing it either refreshes the parent page or hands the job to the
 * background task list.
 */
package kd.hrmp.hric.formplugin.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.service.AsyncTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitExecTaskCallbackServiceHelper;
import kd.hrmp.hric.bussiness.service.InitFinishServiceHelper;
import kd.hrmp.hric.common.InitMessageInfoBuilder;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.AsyncTaskSceneConstants;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 任务/计划初始化进度条界面
 */
public class FinishProgressEditPlugin extends HRDataBaseEdit implements ProgresssListener {
    /**
     * Page cache key that onProgress sets to true on its first call, so the job is dispatched at
     * most once per page.
     */
    private static final String CACHEKEY_ISSTART = "isstart";
    /**
     * Page cache flag that beforeClosed reads to tell whether the parent page must be refreshed.
     */
    private static final String CURR_TASK_IS_FINISH = "currTaskIsFinish";
    /**
     * Page cache key set by complete; the first end-of-task tick still reads it as false.
     */
    private static final String CACHEKEY_ISFINISHED = "isfinished";
    /**
     * Serves as both a custom parameter name and a page cache key; getTaskId prefers the custom
     * parameter.
     */
    private static final String CUSTPARAM_TASKID = "hric_taskId";
    private static Log LOG = LogFactory.getLog(FinishProgressEditPlugin.class);


    /**
     * total, stopCount and finishCount are overwritten by each queryTaskExecSituation call and are
     * only meaningful right after it.
     */
    private int total ;
    private long stopCount;
    private long finishCount;
    /**
     * Callback records with status "1"; only initTaskLabel reads them.
     */
    private List<DynamicObject> handleTaskList;

    @Override
    public void registerListener(EventObject e) {
        //注册进度监听事件
        ProgressBar progressbar = this.getControl("progressbarap");
        // Progress bar ticks are delivered to onProgress.
        progressbar.addProgressListener(this);

        Button backRun = this.getControl("backrun");
        backRun.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equalsIgnoreCase("backrun", source.getKey())) {
            // The form is closed before the job is moved to the background, and closeForm also
            // clears the task's progress page id.
            closeForm();
            doTranBackground();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The counts are recomputed first, so a dialog reopened after every task has already ended
        // shows the result panel without starting the bar.
        super.beforeBindData(e);
        queryTaskExecSituation();
        // 全部成功
        if (total == finishCount) {
            //数据刷新
            setCurrTaskIsFinish();
            showSuccessPanel();
            recordLog();
            sendSysMsg();
            return;
        }
        // 全部停用结束
        if (total == finishCount + stopCount) {
            //数据刷新
            setCurrTaskIsFinish();
            showFailedPanel();
            sendSysMsg();
            return;
        }

        // 初始化进度条
        startBar();
        setLabelProgress(0);
        // The result panels and the cancel button stay hidden until complete or afterBindData
        // picks an outcome.
        getView().setVisible(Boolean.FALSE, "successpanel", "failedpanel","btncancel");
        initTaskLabel();
        String taskId = getTaskId();
        // A task id exists only when the dialog is opened for an already dispatched job; the bar
        // is then seeded with the scheduler's current progress.
        if (HRStringUtils.isNotEmpty(taskId)) {
            setBackrunBtnEnable(Boolean.TRUE);

            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            // Progress is capped at 99 so that 100 is only ever shown by complete.
            if (progress >= 100) {
                progress = 99;
            }

            ProgressBar bar = this.getView().getControl("progressbarap");
            bar.setPercent(progress);
            setLabelProgress(progress);
        } else {
            // With no job yet, background running stays disabled until onProgress dispatches one.
            setBackrunBtnEnable(Boolean.FALSE);
        }
    }

    /**
     * 获取参数
     *
     * @return 参数
     */
    private String getCustomParam(String key) {
        return ConvertUtils.toString(this.getView().getFormShowParameter().getCustomParam(key));
    }

    /**
     * 设置后台运行按钮状态
     */
    private void setBackrunBtnEnable(Boolean isEnable) {
        // Enables or disables the background-run button.
        this.getView().setEnable(isEnable, "backrun");
    }

    @Override
    public void onProgress(ProgressEvent evt) {

        // 获取已启动的，子任务编号
        String taskId = getTaskId();

        // The flag is read before it is set, so only the first tick sees false.
        boolean start = isStart();
        setStart(true);
        // 任务未启动，先执行启动
        if (!start && HRStringUtils.isEmpty(taskId)) {
            //分发任务
            dispatchTask();
            //设置后台按钮可用
            setBackrunBtnEnable(Boolean.TRUE);
            return;
        }

        // 正在启动，无进度
        if (HRStringUtils.isEmpty(taskId)) {
            return;
        }


        // The counts are refreshed before complete, which chooses its panel from them.
        queryTaskExecSituation();

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        boolean isEnd = taskInfo.isTaskEnd();
        if (isEnd) {
            //数据刷新
            complete(taskInfo, evt);
            setCurrTaskIsFinish();
        } else {
            int progress = taskInfo.getProgress();
            // Capped at 99 for the same reason as in afterBindData.
            if (progress >= 100) {
                progress = 99;
            }
            // Relabels the task slots from the handleTaskList that was just queried.
            initTaskLabel();
            evt.setProgress(progress);
            // 更新界面进度文本
            setLabelProgress(progress);
        }
    }

    /**
     * 标记当前任务已执行结束
     */
    private void setCurrTaskIsFinish() {
        getView().getPageCache().put(CURR_TASK_IS_FINISH, "true");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String taskId = getTaskId();

        String currTaskIsFinish = getView().getPageCache().get(CURR_TASK_IS_FINISH);


        // 如果执行结束，则关闭界面需要刷新界面。如果没有结束则不需刷新
        if (HRStringUtils.equals(currTaskIsFinish, "true")) {
            refreshPlanInfoPage();
            return;
        }

        // 任务没启动不允许后台运行
        if (HRStringUtils.isEmpty(currTaskIsFinish) && HRStringUtils.isEmpty(taskId)) {
            getView().showMessage(ResManager.loadKDString("请等待后台任务生成后再点击“关闭”", "FinishProgressEditPlugin_6", "hrmp-hric-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Covers a job that ended without this page ever recording it, for example when the last
        // tick was missed.
        if (taskInfo.isTaskEnd()) {
            refreshPlanInfoPage();
        } else {
            doTranBackground();
        }

    }

    /**
     * 发送系统消息
     */
    private void sendSysMsg() {
        List<InitMessageInfo> infoList = new ArrayList<>(AppConstants.LIST_SIZE);

        String opType = getCustomParam("opType");
        String title;
        if (HRStringUtils.equals(opType, "plan")) {
            title = ResManager.loadKDString("计划初始化完成提醒", "FinishProgressEditPlugin_1", "hrmp-hric-formplugin", new Object[0]);
        } else {
            title = ResManager.loadKDString("任务初始化完成提醒", "FinishProgressEditPlugin_2", "hrmp-hric-formplugin", new Object[0]);
        }
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");
        String masterPlanId = getCustomParam("masterPlanId");
        // Looks up the current user by id and reads the phone value from the first returned row.
        String phone = ConvertUtils.toString(UserServiceHelper.get(new ArrayList<Long>() {{
            add(RequestContext.get().getCurrUserId());
        }}).get(0).get("phone"));
        if (HRStringUtils.isEmpty(phone)) {
            return;
        }
        InitMessageInfo msgInfo = new InitMessageInfoBuilder()
                .buildReceivers(new ArrayList<Long>()
                {{ add(RequestContext.get().getCurrUserId()); }})
                .buildSenderName(currentUser.getString("name"))
                .buildSenderId(currentUser.getLong("id"))
                .buildEntityName("hric_initplandetail")
                .buildEntityId(HRStringUtils.isEmpty(masterPlanId) ? 0L : Long.parseLong(masterPlanId))
                .buildContent(assemblyMsgContent(opType))
                .buildTitle(title)
                .buildTag(ResManager.loadKDString("重要,必读!", "FinishProgressEditPlugin_3", "hrmp-hric-formplugin", new Object[0]))
                .buildPhone(ImmutableList.of(phone))
                .buildMessageChannelList("mcenter")
                .build();
        infoList.add(msgInfo);
        //创建异步调服务,发送消息
        DynamicObject dynamicObject = AsyncTaskServiceHelper.createTaskAndSave(ImmutableMap.of("messageParams", JSON.toJSONString(infoList, SerializerFeature.DisableCircularReferenceDetect)), ID.genStringId(), "", AsyncTaskSceneConstants.SCENE_MESSAGE_NOTICE);
        // 发起异步调用
        AsyncTaskServiceHelper.startJob(dynamicObject.getLong("id"));
    }

    /**
     * 组装消息内容
     */
    private String assemblyMsgContent(String opType) {
        String logStr = getCustomParam("logStr");
        // Drops the last character of logStr, so "ab," becomes "ab"; an empty value stays empty.
        logStr = HRStringUtils.isEmpty(logStr) ? "" : logStr.substring(0, logStr.length() - 1);
        String result;
        if (HRStringUtils.equals(opType, "plan")) {
            // Inserts the trimmed logStr into the %1$s placeholder of the localized template.
            result = String.format(Locale.ROOT, ResManager.loadKDString("您操作的%1$s计划初始化完成已经执行完成。", "FinishProgressEditPlugin_4", "hrmp-hric-formplugin", new Object[0]), logStr);
        } else {
            result = String.format(Locale.ROOT, ResManager.loadKDString("您操作的%1$s任务初始化完成已经执行完成。", "FinishProgressEditPlugin_5", "hrmp-hric-formplugin", new Object[0]), logStr);
        }
        return result;
    }

    /**
     * 刷新上一层界面
     */
    private void refreshPlanInfoPage() {
        //刷新父界面
        String parentPageId = (String) this.getCustomParam("planInfoPageId");
        // Returns quietly if the parent page is no longer in the session.
        IFormView view = SessionManager.getCurrent().getView(parentPageId);
        if (view == null) {
            return;
        }
        view.invokeOperation("refresh");
        // Pushes the actions produced on the parent view back to the client within this request.
        this.getView().sendFormAction(view);
    }

    /**
     * 更新界面进度文本
     *
     * @param progress 进度
     */
    private void setLabelProgress(int progress) {
        Label ctl = this.getView().getControl("percent");
        // Shows the value as a percentage, for example 42 becomes "42%".
        ctl.setText(progress + "%");
    }

    /**
     * 任务执行完毕后处理
     *
     * @param taskInfo 执行完毕的任务
     * @param evt      进度信息
     */
    private void complete(TaskInfo taskInfo, ProgressEvent evt) {
        boolean isFinished = isFinished();
        setFinished(true);

        // 检查执行结果，执行失败报错
        if (HRStringUtils.equals("FAILED", taskInfo.getStatus())) {
            // Shows the raw failure reason only when stack traces are enabled; otherwise shows a
            // generic notice that points to the log.
            if (isShowStackTrace()) {
                this.getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                String errMsg = ResManager.loadKDString("任务执行出错，详情请查阅日志", "TaskProgressFormEdit_2",
                        "bos-schedule-form", new Object[0]);
                this.getView().showErrorNotification(errMsg);
            }
            stopBar();
            return;
        }

        // 如果没有完成，需要再执行一次进度查看
        if (!isFinished) {
            // This branch is the only place complete sends the system message.
            evt.setProgress(99);
            setLabelProgress(99);
            sendSysMsg();
            return;
        }

        //任务执行完成，更新进度并展示结果
        evt.setProgress(100);
        setLabelProgress(100);

        stopBar();
        // 清除进度信息缓存
        TaskClientProxy.setProgressPageId(getTaskId(), "");


        // If neither condition holds, for example total 5, finishCount 3 and stopCount 1, no panel
        // is shown and the bar simply stops at 100.
        if (total == finishCount) {
            showSuccessPanel();
            recordLog();
            return;
        }
        // 全部停用结束
        if (total == finishCount + stopCount) {
            showFailedPanel();
            return;
        }
    }

    /**
     * 关闭窗口
     */
    private void closeForm() {
        // 清除进度信息缓存
        TaskClientProxy.setProgressPageId(getTaskId(), "");

        // Closing the view in turn triggers beforeClosed.
        this.getView().close();
    }

    /**
     * 停止进度条
     */
    private void stopBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
    }

    /**
     * 设置是否完成
     *
     * @param finished 是否完成
     */
    private void setFinished(boolean finished) {
        // Stored as the string "true" or "false".
        this.getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    /**
     * 任务是否完成
     *
     * @return 任务是否完成
     */
    private boolean isFinished() {
        String finished = this.getPageCache().get(CACHEKEY_ISFINISHED);
        // A missing value counts as not finished.
        if (HRStringUtils.isEmpty(finished)) {
            return false;
        }

        return Boolean.parseBoolean(finished);
    }

    /**
     * 分发任务
     */
    private void dispatchTask() {
        // Without a JobFormInfo nothing is dispatched and no task id is cached.
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }

        if (HRStringUtils.isEmpty(jobFormInfo.getJobInfo().getAppId())) {
            // Jobs with no app id run under the app that opened this form.
            jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
        }
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());

        // The scheduler's id goes into the page cache; getTaskId still prefers a hric_taskId
        // custom parameter.
        setTaskId(taskId);
    }

    /**
     * 写入任务编号
     *
     * @param taskId 任务编号
     */
    private void setTaskId(String taskId) {
        this.getPageCache().put(CUSTPARAM_TASKID, taskId);
    }

    /**
     * 设置是否启动
     */
    private void setStart(boolean start) {
        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * 是否启动
     */
    private boolean isStart() {
        String start = this.getPageCache().get(CACHEKEY_ISSTART);
        // A missing value counts as not started.
        if (HRStringUtils.isEmpty(start)) {
            return false;
        }

        return Boolean.parseBoolean(start);
    }


    /**
     * 获取任务表单信息
     *
     * @return 任务表单信息
     */
    private JobFormInfo getJobFormInfo() {
        String jobFormInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("hric_planortaskfinish");
        if (HRStringUtils.isEmpty(jobFormInfoStr)) {
            return null;
        }

        // Deserializes a new JobFormInfo on every call.
        return SerializationUtils.fromJsonString(jobFormInfoStr, JobFormInfo.class);
    }

    /**
     * 获取已启动的后台任务编号
     *
     * @return 任务编号
     */
    private String getTaskId() {
        // An id passed in when the form was opened takes precedence over the one this page
        // dispatched.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CUSTPARAM_TASKID)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_TASKID);
        }

        return this.getPageCache().get(CUSTPARAM_TASKID);
    }

    /**
     * 转到后台
     */
    private void doTranBackground() {
        String taskId = getTaskId();
        // Does nothing when no job has been dispatched.
        if (HRStringUtils.isEmpty(taskId)) {
            return;
        }

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);

        // Registers the task and its monitor only when the background task list does not already
        // hold it, so repeated close or backrun actions add it once.
        if (!TaskClientProxy.isExistTask(taskId)) {
            //  添加到后台任务任务列表
            TaskClientProxy.addTask(this.getView(), getJobFormInfo(), taskInfo);

            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), getJobFormInfo(),
                    taskId);

            // The subscriber runs on a thread-pool thread, separate from this request.
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }

    }

    /**
     * 开启进度条
     */
    private void startBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
    }

    /**
     * 记录初始化日志
     */
    private void recordLog() {
        // Reads the counts that queryTaskExecSituation mirrored into the cache and writes a log
        // only when the total and finished strings are equal.
        String totalStr = getPageCache().get("currTotal");
        String finishCountStr = getPageCache().get("currFinishCount");
        if (HRStringUtils.isEmpty(totalStr)||HRStringUtils.isEmpty(finishCountStr)) {
            return;
        }
        if(HRStringUtils.equals(totalStr,finishCountStr)){
            DynamicObject serviceLog = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_initservicelog"));
            serviceLog.set("planid", getCustomParam("masterPlanId"));
            serviceLog.set("operationdate", new Date());

            if (HRStringUtils.equals(getCustomParam("opType"), "plan")) {
                // Plan runs are logged with operation type "B" and task runs with "A".
                serviceLog.set("operationtype", "B");
            } else {
                serviceLog.set("operationtype", "A");
            }
            // Stores the untrimmed logStr as a big-text field.
            HricDynamicObjectUtils.setBigText(serviceLog, "operationobj", getCustomParam("logStr"));
            serviceLog.set("operationperson", UserServiceHelper.getCurrentUserId());
            InitFinishServiceHelper.saveVerifyLog(serviceLog);
        }
    }

    /**
     * Counts tasks for the current batch: manual-entry tasks count as finished, and callback
     * records are classified by status.
     */
    private void queryTaskExecSituation() {
        String manualEntryTaskCountStr = getCustomParam("manualEntryTaskCount");
        String nonManualEntryTaskCountStr = getCustomParam("nonManualEntryTask");

        // 手工录入任务数量
        int manualEntryTaskCount = Integer.parseInt(manualEntryTaskCountStr == null ? "0" : manualEntryTaskCountStr);
        // 初始化中间表任务数量
        int nonManualEntryTaskCount = Integer.parseInt(nonManualEntryTaskCountStr == null ? "0" : nonManualEntryTaskCountStr);

        // 查询中间表任务执行情况
        DynamicObject[] dys =  InitExecTaskCallbackServiceHelper.queryBasicInfoByOperateKey(getCustomParam("currBatchNumber"));
        // When fewer callback records exist than expected, the expected number is used so that
        // rows not yet created count as unfinished. Example: 2 manual and 4 expected with 3 rows
        // gives total 6; with 5 rows it gives 7.
        if(dys.length < nonManualEntryTaskCount){
            total = manualEntryTaskCount + nonManualEntryTaskCount;
        }else{
            total = dys.length + manualEntryTaskCount;
        }
        // 完成状态的任务数量+手工输入的任务数量
        finishCount = Arrays.stream(dys).filter(dyc-> HRStringUtils.equals("3", dyc.getString("status"))).count() + manualEntryTaskCount;
        stopCount =  Arrays.stream(dys).filter(dyc-> HRStringUtils.equals("5", dyc.getString("status"))).count();
        handleTaskList =  Arrays.stream(dys).filter(dyc-> HRStringUtils.equals("1", dyc.getString("status"))).collect(Collectors.toList());
        // The values are mirrored into the page cache so that recordLog and later requests can
        // read them.
        this.getPageCache().put("currTotal", total+"");
        this.getPageCache().put("currFinishCount", finishCount+"");
        this.getPageCache().put("currStopCount", stopCount+"");
    }

    /**
     * Shows the finished and stopped counts, and hides the background-run button because nothing
     * is left to run.
     */
    private void showFailedPanel() {
        this.getView().setVisible(Boolean.FALSE, "syncpanel", "successpanel", "backrun");
        this.getView().setVisible(Boolean.TRUE, "failedpanel", "btncancel");
        ((Label) this.getView().getControl("success")).setText(finishCount + "");
        ((Label) this.getView().getControl("fail")).setText(stopCount + "");
    }

    /**
     * Shows the total, which here equals the finished count.
     */
    private void showSuccessPanel() {
        this.getView().setVisible(Boolean.FALSE, "syncpanel", "failedpanel", "backrun");
        this.getView().setVisible(Boolean.TRUE, "successpanel", "btncancel");
        ((Label) this.getView().getControl("successall")).setText(total + "");
    }


    /**
     * Clears the three slots task0 to task2, then fills one slot per in-progress record, up to
     * three, with the taskName from its param JSON.
     */
    private void initTaskLabel() {
        for (int i = 0; i < 3; i++) {
            ((Label) (this.getView().getControl("task" + i))).setText("");
        }
        if (CollectionUtils.isEmpty(handleTaskList)) {
            return;
        }
        // Example: with 5 handled records only the first 3 are shown; with 1, only task0 is
        // filled.
        int loop = handleTaskList.size() < 3 ? handleTaskList.size() : 3;
        for (int i = 0; i < loop; i++) {
            DynamicObject dyc = handleTaskList.get(i);
            String paramStr = dyc.getString("param");
            if (HRStringUtils.isNotEmpty(paramStr)) {
                try {
                    Map paramMap = HRJSONUtils.cast(paramStr, Map.class);
                    ((Label) (this.getView().getControl("task" + i))).setText((String) paramMap.get("taskName"));
                } catch (IOException e) {
                    // A param value that cannot be parsed leaves that slot blank.
                    LOG.info("[HRIC] method:initTaskLabel(),Task name is empty,case{}", e);
                }
            }
        }
    }

    /**
     * The system property exception_showstacktrace equal to "true" wins; otherwise the cached
     * public parameter showstacktrace is used, and the default is false.
     */
    private static boolean isShowStackTrace() {
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && HRStringUtils.equals("true", showStackTrace)) {
            return true;
        }

        Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
        if (cache != null && cache.size() > 0) {
            Object isShowStackTrace = cache.get("showstacktrace");
            if (isShowStackTrace != null) {
                return (Boolean) isShowStackTrace;
            }
        }

        return false;
    }
}
