package kd.hrmp.hric.bussiness.task.annex;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;

/**
 * Scheduled-task click handler for the annex import job that opens a modal progress form on the
 * task's parent view.
 */
public class AnnexInTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs clickEventArgs) {
        TaskInfo task = this.queryTask();
        IFormView parentView = this.getParentView();
        // When the queried task has already finished, the click asks for the task to be cleared,
        // but the progress form is still shown.
        if (task.isTaskEnd()) {
            clickEventArgs.setClearTask(true);
        }

        this.showProgressForm(parentView);
    }

    @Override
    public boolean release() {
        return true;
    }

    private void showProgressForm(IFormView view) {
        // Nothing is opened while a progress form already exists, so repeated clicks do not stack
        // modal windows.
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hric_annexprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(AnnexEnum.ANNEX_IN.get());
            JobFormInfo jobFormInfo = this.getJobFormInfo();
            if (jobFormInfo != null) {
                Map<String, Object> params = jobFormInfo.getJobInfo().getParams();
                showParameter.setCustomParams(params);
            }
            // The task id is added after the job parameters are copied in, so the progress form
            // can look up this task.
            showParameter.getCustomParams().put("annextaskId", this.getTaskId());
            if (view == null) {
                view = this.getMainView();
            }

            // With neither a parent nor a main view there is nowhere to show the form, so it is
            // skipped.
            if (view == null) {
                return;
            }
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            // The page id is stored for later existence checks.
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
