/*
 * Stand-in for the platform class kd.bos.schedule.api.JobInfo, written from this project's callers.
 */
package kd.bos.schedule.api;

import java.util.Map;

/**
 * A job to dispatch: which task class runs, with which parameters, for which app and user. A plain
 * bean, because callers keep it as JSON (inside a {@code JobFormInfo}) and read it back.
 */
public class JobInfo {

    private String id;
    private String name;
    private String appId;
    private JobType jobType;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    /** The fully-qualified name of the {@code AbstractTask} subclass that runs the job. */
    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    /** The parameters handed to the task's {@code execute}. */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
