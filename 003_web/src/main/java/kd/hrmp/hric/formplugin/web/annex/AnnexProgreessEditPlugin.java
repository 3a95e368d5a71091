/*
 * Drives a progress dialog for an annex initialization job. On the first progress tick it
 * dispatches the scheduled job described in a JSON parameter map, held in HricCacheUtils under the
 * form's cacheUniqueId, and it polls the task's progress on each later tick. When the task ends it
 * refreshes the parent view and shows success and failure counts taken from the batch's records.
 * The task id and a started flag live in the page cache. The stop request is a shared-cache entry
 * keyed by the annexinittype parameter, which both the progress handler and the close handler
 * check. Closing the dialog, or pressing the background button, hands the running task to a
 * background subscriber instead of ending it.
 */
package kd.hrmp.hric.formplugin.web.annex;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.annex.AnnexOpHandleFactory;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IAnnexErrorDataDomainService;
import kd.hrmp.hric.bussiness.domain.init.IContractAnnexDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPersonHeadPicDomainService;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;

/**
 * Receives ticks from the progress bar and clicks from the stop, background and failure-list
 * controls registered in registerListener.
 */
public class AnnexProgreessEditPlugin extends CommonBaseEdit implements ProgresssListener {

    /**
     * Domain services are looked up once per plugin instance: the head-picture and contract
     * services supply batch records, and the error-data service supplies the failure count for zip
     * imports.
     */
    IPersonHeadPicDomainService iPersonHeadPicDomainService = ServiceFactory.getService(IPersonHeadPicDomainService.class);
    IContractAnnexDomainService iContractAnnexDomainService = ServiceFactory.getService(IContractAnnexDomainService.class);
    IAnnexErrorDataDomainService iAnnexErrorDataDomainService = ServiceFactory.getService(IAnnexErrorDataDomainService.class);
    /**
     * Localized success caption, written to successlabel only when failedflexpanelap is false.
     */
    private String SYNC_DATA = ResManager.loadKDString("本次成功同步数据", "AnnexProgreessEditPlugin_0", "hrmp-hric-formplugin", new Object[0]);

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl("progress");
        progressbar.addProgressListener(this);
        Button stop = this.getControl("stop");
        stop.addClickListener(this);
        Button backRun = this.getControl("btnok");
        backRun.addClickListener(this);
        // The failure-list label is made clickable so that click() can open the error list.
        Label control = (Label) getView().getControl("faillistlabel");
        control.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> paramsMap = getChacheParamsMap();
        Label progresstip = (Label) this.getView().getControl("progresstip");
        // With no cached parameters the tip text stays unchanged, and the later lookups get null
        // from the empty map.
        if (!CollectionUtils.isEmpty(paramsMap)) {
            progresstip.setText(paramsMap.get("progresstip").toString());
        }
        String operateBtn = ConvertUtils.toString(paramsMap.get("operatebtn"));
        getView().setVisible(Boolean.FALSE, new String[]{"btncancel", "resultpanel"});
        // The failed panel shows only when failedflexpanelap is true, and the failure-list link
        // shows only for zip_in imports.
        getView().setVisible(ConvertUtils.toBoolean(paramsMap.get("failedflexpanelap")), new String[]{"failedflexpanelap"});
        getView().setVisible(HRStringUtils.equals(operateBtn, "zip_in"), new String[]{"faillistlabel"});

        ProgressBar bar = this.getControl("progress");
        bar.start();
        // A task id here means the dialog was opened for a task that already exists, so the bar
        // resumes from that task's progress; without one, the job is dispatched later by
        // onProgress.
        String taskId = this.getTaskId();
        if (HRStringUtils.isNotEmpty(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                //当已经迁移完成，但打开页面时，task已经是100.手动让他迁移99.
                progress = 99;
            }
            bar.setPercent(progress);
        } else {
            // With no task there is nothing to move to the background, so the background button
            // stays disabled until onProgress enables it for a partial run.
            setBackrunBtnEnable(Boolean.FALSE);
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // The first tick finds no task id in the show parameters or the page cache, so it
        // dispatches the job and returns; every later tick polls the task.
        String taskId = this.getTaskId();
        boolean start = this.isStart();
        // The flag is read before it is set, so only the first tick sees false.
        this.setStart(true);
        if (!start && HRStringUtils.isEmpty(taskId)) {
            dispatchTask();
            return;
        }
        Map<String, Object> paramsMap = getChacheParamsMap();
        String initWay = paramsMap.get("initway").toString();
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // 判断用户是否点击了停止按钮
        String type = ConvertUtils.toString(paramsMap.get("annexinittype"));
        // A non-null entry means the stop button was pressed; the view is closed, but the rest of
        // this tick still runs.
        if (HricCacheUtils.get(type, String.class) != null) {
            stopProgressByCache(evt);
            getView().close();
        }
        // Duplicate warnings are checked on every tick, not only when the task ends.
        checkRepeatData(ConvertUtils.toString(paramsMap.get("curoperatepage")));
        if (taskInfo.isTaskEnd()) {
            // A partial run reports on migratebatchnumber, while the finished full run below
            // reports on batchnumber.
            if (HRStringUtils.equals(initWay, "part")) {
                stopProgressByCache(evt);
                setLabelForResultData(ConvertUtils.toLong(paramsMap.get("migratebatchnumber")), ConvertUtils.toString(paramsMap.get("curoperatepage")));
            } else {
                // 按条件单据同步完成
                this.setStart(false);
                // 清空任务id
                this.getPageCache().put("annextaskId", null);
                // 更新按条件单据同步为部分完成
                this.updateCacheParam("initway", "part");
                // 获取当前同步单据id
                String curOperatePage = paramsMap.get("curoperatepage").toString();
                // 获取当前同步完成单据名称
                String name = MetadataServiceHelper.getDataEntityType(curOperatePage).getDisplayName().getLocaleValue();
                //更新进度提示
                this.updateCacheParam("progresstip", String.format(Locale.ROOT,AnnexEnum.PREGRESS_TIP.get(), name));
                // 再次保存同步总数
                String implementName = paramsMap.get("implementname").toString();
                // Stores the new total of failed and waiting items, as reported by the handler
                // named by implementname.
                this.updateCacheParam("count", AnnexOpHandleFactory.getService(implementName).getFailAndWaitTotal());
                this.getView().updateView();
                // 停止进度条,并显示同步结果
                stopProgressByCache(evt);
                // paramsMap was read before the cache updates above, so this reads batchnumber and
                // curoperatepage from that earlier copy; those updates do not change either key.
                setLabelForResultData(ConvertUtils.toLong(paramsMap.get("batchnumber")), ConvertUtils.toString(paramsMap.get("curoperatepage")));
            }
        } else {
            // While the task runs, the bar mirrors the task's percentage, and only a partial run
            // may be moved to the background.
            evt.setProgress(taskInfo.getProgress());
            if (HRStringUtils.equals(initWay, "part")) {
                setBackrunBtnEnable(Boolean.TRUE);
            }
        }

    }

    /**
     * Reports duplicates found for the head-picture or contract page: when that page's repeat key
     * holds a value, the parent shows an error and the change is sent to the client. The key is
     * then removed, so the message appears once; other pages are ignored.
     */
    private void checkRepeatData(String currPage) {
        if (HRStringUtils.equals(currPage, "hric_perheadpicinit")) {
            if (HRStringUtils.isNotEmpty(HricCacheUtils.get("repeat_person_cache", String.class))) {
                getView().getParentView().showErrorNotification(AnnexEnum.REPEAT_TIP.getMsg());
                getView().sendFormAction(getView().getParentView());
                HricCacheUtils.remove("repeat_person_cache");
            }
        } else if (HRStringUtils.equals(currPage, "hric_contractinit")) {
            if (HRStringUtils.isNotEmpty(HricCacheUtils.get("repeat_contract_cache", String.class))) {
                getView().getParentView().showErrorNotification(AnnexEnum.REPEAT_TIP.getMsg());
                getView().sendFormAction(getView().getParentView());
                HricCacheUtils.remove("repeat_contract_cache");
            }
        }
    }

    /**
     * Swaps the progress panel for the result panel and fills in the counts for one batch. For
     * example, with failedflexpanelap false and records whose statuses are C, C and B, success is
     * 2, and outside zip_in the failure count is 1.
     */
    private void setLabelForResultData(long batchNumber, String currPage) {
        getView().setVisible(Boolean.TRUE, new String[]{"resultpanel", "btncancel"});
        boolean isUpdateData = ConvertUtils.toBoolean(getChacheParamsMap().get("failedflexpanelap"));
        if (!isUpdateData) {
            Label successLabel = (Label) this.getView().getControl("successlabel");
            successLabel.setText(SYNC_DATA);
        }
        getView().setVisible(Boolean.FALSE, new String[]{"progresspanel", "stop", "btnok"});
        // Any page other than the head-picture page reads contract annex records.
        DynamicObject[] persons = HRStringUtils.equals(currPage, "hric_perheadpicinit") ?
                iPersonHeadPicDomainService.getDataByBatchNumber(batchNumber) : iContractAnnexDomainService.getDataByBatchNumber(batchNumber);
        long successCount = 0;
        // An update run counts status A as success, while a normal run counts status C.
        if (isUpdateData) {
            successCount = Arrays.stream(persons).filter(it -> HRStringUtils.equals(it.getString("initstatus"), "A")).count();
        } else {
            successCount = Arrays.stream(persons).filter(it -> HRStringUtils.equals(it.getString("initstatus"), "C")).count();
        }

        Map<String, Object> paramsMap = getChacheParamsMap();
        String operateType = ConvertUtils.toString(paramsMap.get("operatebtn"));
        long failCount = 0;
        // For zip_in, failures are the error rows logged for the batch rather than records with
        // status B.
        if (HRStringUtils.equals(operateType, "zip_in")) {
            failCount = iAnnexErrorDataDomainService.queryErrorCountByBatchNumber(batchNumber);
        } else {
            failCount = Arrays.stream(persons).filter(it -> HRStringUtils.equals(it.getString("initstatus"), "B")).count();
        }
        // With no failures there is no list to open, so the link is hidden.
        if (failCount == 0) {
            getView().setVisible(false, new String[]{"faillistlabel"});
        }
        Label successlabel = (Label) getView().getControl("successnum");
        successlabel.setText(String.valueOf(successCount));

        Label failLabel = (Label) getView().getControl("failnum");
        failLabel.setText(String.valueOf(failCount));
    }

    /**
     * Sets the bar to 100 and stops it, then refreshes the parent and clears its selection when
     * the parent is a list. It then sends the parent's pending actions so that the refresh reaches
     * the client.
     */
    private void stopProgressByCache(ProgressEvent evt) {
        evt.setProgress(100);
        this.stopBar();
        this.getView().getParentView().invokeOperation("refresh");
        if (getView().getParentView() instanceof ListView) {
            ((ListView) (getView().getParentView())).clearSelection();
        }
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Stop only writes the flag; the next onProgress tick or the close handler acts on it.
        if (StringUtils.equalsIgnoreCase("stop", source.getKey())) {
            HricCacheUtils.put(ConvertUtils.toString(getChacheParamsMap().get("annexinittype")), true);
        } else if (StringUtils.equalsIgnoreCase("btnok", source.getKey())) {
            // The page is detached and closed first, and then the task is handed to the background
            // monitor.
            closeForm();
            doTranBackground();
        } else if (StringUtils.equalsIgnoreCase(source.getKey(), "faillistlabel")) {
            showFailList();
        }
    }

    /**
     * Opens the error-data list as a 900 by 600 modal with a custom batchnumber parameter, which
     * falls back to 0 when migratebatchnumber is absent.
     */
    private void showFailList() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hric_annexerrordata");
        showParameter.setFormId(FormMetadataCache.getListFormConfig("hric_annexerrordata").getF7ListFormId());
        OpenStyle style = new OpenStyle();
        StyleCss css = new StyleCss();
        style.setShowType(ShowType.Modal);
        css.setWidth("900px");
        css.setHeight("600px");
        style.setInlineStyleCss(css);
        showParameter.setOpenStyle(style);
        showParameter.setCustomParam("batchnumber",
                getChacheParamsMap().containsKey("migratebatchnumber") ? ConvertUtils.toLong(getChacheParamsMap().get("migratebatchnumber")) : 0L);
        getView().showForm(showParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> paramsMap = this.getChacheParamsMap();
        // Without cached parameters, the dialog closes without any check.
        if (CollectionUtils.isEmpty(paramsMap)) {
            return;
        }
        // 判断用户是否点击了停止按钮
        String type = ConvertUtils.toString(paramsMap.get("annexinittype"));
        if (HricCacheUtils.get(type, String.class) != null) {
            // 关闭当前页面
            return;
        }
        String initway = paramsMap.get("initway").toString();
        // A full run cannot be closed: a tip is shown and the close is cancelled. Any other run
        // detaches the page and continues in the background.
        if (HRStringUtils.equals(initway, "all")) {
            this.getView().showTipNotification(AnnexEnum.WATI_SYNC_TO_COMPLETE.get());
            e.setCancel(true);
        } else {
            // 取消进度页面与任务的关联
            TaskClientProxy.setProgressPageId(getTaskId(), "");
            this.doTranBackground();
        }
    }

    /**
     * Reads the JSON parameter map stored under the cacheUniqueId show parameter; an absent or
     * empty entry yields a new empty map, which is not written back to the cache.
     */
    private Map<String, Object> getChacheParamsMap() {
        String cacheUniqueId = (String) getView().getFormShowParameter().getCustomParam("cacheUniqueId");
        String params = HricCacheUtils.get(cacheUniqueId, String.class);
        if (HRStringUtils.isEmpty(params)) {
            return new HashMap(AppConstants.MAP_SIZE);
        }
        return SerializationUtils.fromJsonString(params, Map.class);
    }

    /**
     * Performs a read-modify-write of one key in the cached JSON map and returns the result of the
     * cache put; maps that callers read earlier do not see the change.
     */
    private boolean updateCacheParam(String key, Object value) {
        String cacheUniqueId = (String) getView().getFormShowParameter().getCustomParam("cacheUniqueId");
        String paramsStr = HricCacheUtils.get(cacheUniqueId, String.class);
        Map<String, Object> paramsMap = SerializationUtils.fromJsonString(paramsStr, Map.class);
        paramsMap.put(key, value);
        return HricCacheUtils.put(cacheUniqueId, SerializationUtils.toJsonString(paramsMap));
    }

    /**
     * Registers the task with the client task list and starts a one-off subscriber that follows
     * it. This happens only when a task id exists and the task is not yet registered, so repeated
     * calls add no duplicate.
     */
    private void doTranBackground() {
        String taskId = this.getTaskId();
        if (HRStringUtils.isEmpty(taskId)) {
            return;
        }
        TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskClientProxy.addTask(this.getView(), this.getJobFormInfo(), info);

            // The current RequestContext is taken here, on the request thread, and passed to the
            // subscriber that runs on a pool thread.
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), this.getJobFormInfo(), taskId);
            ThreadPools.executeOnce("annextask-background-monitor", subscriber);
        }
    }

    private void setBackrunBtnEnable(Boolean isEnable) {
        this.getView().setEnable(isEnable, new String[]{"btnok"});
    }

    /**
     * Clears the task's progress page id before closing, so the task is no longer tied to this
     * dialog.
     */
    private void closeForm() {
        // 取消进度页面与任务的关联
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        this.getView().close();
    }

    /**
     * Starts the job described by the cached JobFormInfo and stores the returned id in the page
     * cache, where getTaskId finds it on later ticks.
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }
        // A job without an app id takes this form's service app id.
        if (HRStringUtils.isEmpty(jobFormInfo.getJobInfo().getAppId())) {
            jobFormInfo.getJobInfo().setAppId(getView().getFormShowParameter().getServiceAppId());
        }
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        this.setTaskId(taskId);
    }

    /**
     * Uses two lookups: curoperatepage names the current page, and that name is in turn the key of
     * the page's serialized JobFormInfo. For example, when curoperatepage is hric_contractinit,
     * the job is read from the entry under hric_contractinit.
     */
    private JobFormInfo getJobFormInfo() {
        Map<String, Object> customParams = getChacheParamsMap();
        String curOperatePage = customParams.get("curoperatepage").toString();
        String str = customParams.get(curOperatePage).toString();
        if (HRStringUtils.isEmpty(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }

    /**
     * Stored in the page cache as text, which isStart parses back.
     */
    private void setStart(boolean start) {
        this.getPageCache().put("isstart", String.valueOf(start));
    }

    /**
     * A missing flag counts as not started, which lets the first tick dispatch the job.
     */
    private boolean isStart() {
        String start = this.getPageCache().get("isstart");
        if (HRStringUtils.isEmpty(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put("annextaskId", taskId);
    }

    private void stopBar() {
        ProgressBar bar = this.getControl("progress");
        bar.stop();
    }

    /**
     * A task id passed in the show parameters takes precedence over the one that dispatchTask
     * stores in the page cache.
     */
    private String getTaskId() {
        if (getView().getFormShowParameter().getCustomParams().containsKey("annextaskId")) {
            return (String) getView().getFormShowParameter().getCustomParam("annextaskId");
        }
        return this.getPageCache().get("annextaskId");
    }
}
