/*
 * Stand-in for the platform class kd.bos.schedule.form.AbstractTaskClick, written from this project's callers.
 */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.standin.Scheduler;

/**
 * Handles a click on a task in the background-task list (see {@link TaskClientProxy#click}); a job
 * names its subclass in {@link JobFormInfo#setClickClassName}.
 */
public class AbstractTaskClick {

    private TaskClientProxy.Entry entry;

    final void bind(TaskClientProxy.Entry entry) {
        this.entry = entry;
    }

    /** The user clicked the task. */
    public void click(ClickEventArgs e) {
    }

    /**
     * Called when the task leaves the background list.
     *
     * @return whether the handler's resources were released (the stand-in holds none)
     */
    public boolean release() {
        return true;
    }

    public String getTaskId() {
        return entry.taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return entry.jobFormInfo;
    }

    /** The current state of the task. */
    public TaskInfo queryTask() {
        return Scheduler.query(entry.taskId);
    }

    /** The main page of the client that sent the task to the background. */
    public IFormView getMainView() {
        if (entry.view == null) {
            return null;
        }
        IFormView main = entry.view.getMainView();
        return main != null ? main : entry.view;
    }

    /** The page the job was started from: the job's parent page, else the parent of the page that sent it. */
    public IFormView getParentView() {
        String parentPageId = entry.jobFormInfo == null ? null : entry.jobFormInfo.getParentPageId();
        IFormView main = getMainView();
        if (parentPageId != null && !parentPageId.isEmpty() && main != null) {
            IFormView parent = main.getView(parentPageId);
            if (parent != null) {
                return parent;
            }
        }
        return entry.view == null ? null : entry.view.getParentView();
    }

    /** Whether a progress page of the task is open. */
    public boolean isExistProgressForm() {
        String pageId = entry.progressPageId;
        IFormView main = getMainView();
        return pageId != null && !pageId.isEmpty() && main != null && main.getView(pageId) != null;
    }

    /** Records the progress page that now shows the task. */
    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(entry.taskId, pageId);
    }
}
