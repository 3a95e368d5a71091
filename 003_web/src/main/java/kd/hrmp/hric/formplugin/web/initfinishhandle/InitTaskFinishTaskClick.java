/*
 * Handles a click on the background task that finishes plan or task initialization. The handler
 * reopens the modal progress page for that task and, once the task has ended, flags the task to be
 * cleared. The progress page receives the job's own parameters, the serialized job form info keyed
 * by the progress form id, and the task id. Nothing is shown when isExistProgressForm returns
 * true; otherwise the new page id is recorded with setProgressPageId.
 */
package kd.hrmp.hric.formplugin.web.initfinishhandle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 计划/任务初始化完成后台任务的点击处理: 重新打开初始化完成进度页面, 任务已结束时从后台任务列表中移除
 */
public class InitTaskFinishTaskClick extends AbstractTaskClick {

    /**
     * 初始化完成进度页面
     */
    private static final String PROGRESS_FORM = "hric_planortaskfinish";

    /**
     * 进度页面读取的后台任务id参数
     */
    private static final String CUSTPARAM_TASKID = "hric_taskId";

    @Override
    public void click(ClickEventArgs clickEventArgs) {
        TaskInfo task = this.queryTask();
        // queryTask may return null, and then the task is not flagged for clearing and only the
        // page is shown.
        if (task != null && task.isTaskEnd()) {
            clickEventArgs.setClearTask(true);
        }
        // The page is shown in both cases, so it opens even after the task has ended.
        this.showProgressForm(this.getParentView());
    }

    @Override
    public boolean release() {
        return true;
    }

    private void showProgressForm(IFormView view) {
        if (this.isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PROGRESS_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        Map<String, Object> params = new HashMap<>();
        if (jobFormInfo != null) {
            if (jobFormInfo.getJobInfo() != null && jobFormInfo.getJobInfo().getParams() != null) {
                params.putAll(jobFormInfo.getJobInfo().getParams());
            }
            // The serialized job form info goes under the progress form id as its key, so a job
            // parameter with that same key is overwritten.
            params.put(PROGRESS_FORM, SerializationUtils.toJsonString(jobFormInfo));
            showParameter.setCaption(jobFormInfo.getCaption());
        }
        // The task id is put after the job parameters, so it wins over any job parameter with the
        // same key.
        params.put(CUSTPARAM_TASKID, this.getTaskId());
        showParameter.setCustomParams(params);
        // Falls back to the main view when no view is passed; with neither, nothing is shown and
        // no page id is recorded.
        IFormView parentView = view == null ? this.getMainView() : view;
        if (parentView == null) {
            return;
        }
        parentView.showForm(showParameter);
        IFormView mainView = this.getMainView();
        if (mainView != null) {
            mainView.sendFormAction(parentView);
        }
        // The page id is read after showForm, so the id recorded is the one of the page just
        // opened.
        this.setProgressPageId(showParameter.getPageId());
    }
}
