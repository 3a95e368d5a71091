/*
 * Stand-in for the platform class kd.bos.schedule.form.JobFormInfo, written from this project's callers.
 */
package kd.bos.schedule.form;

import kd.bos.schedule.api.JobInfo;

/**
 * A job together with how its progress shows on the client: caption, whether it may run in the
 * background or be stopped, the pages it belongs to and the class that handles a click on it in the
 * background-task list. A plain bean: callers keep it as JSON and read it back.
 */
public class JobFormInfo {

    private JobInfo jobInfo;
    private String caption;
    private boolean canBackground;
    private boolean canStop;
    private String clickClassName;
    private String parentPageId;
    private String rootPageId;

    /** For reading it back from JSON. */
    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    /** The {@link AbstractTaskClick} subclass that handles a click on the task in the background list. */
    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }
}
