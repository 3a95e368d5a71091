/*
 * Stand-in for the platform class kd.bos.schedule.api.TaskInfo, written from this project's callers.
 */
package kd.bos.schedule.api;

/**
 * The state of a dispatched task as the scheduler keeps it: progress (0..100), the text of the last
 * progress report, the status, and why it failed.
 */
public class TaskInfo {

    /** Status of a task that has been dispatched and not yet started (stand-in's name). */
    public static final String SCHEDULED = "SCHEDULED";
    /** Status of a running task (stand-in's name). */
    public static final String RUNNING = "RUNNING";
    /** Status of a task that ended normally (stand-in's name). */
    public static final String COMPLETED = "COMPLETED";
    /** Status of a task whose execute threw; the name callers compare with. */
    public static final String FAILED = "FAILED";

    private final String id;
    private volatile int progress;
    private volatile String description;
    private volatile String status = SCHEDULED;
    private volatile String failureReason;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The text of the last progress report. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /** Whether the task has ended, normally or not. */
    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status);
    }
}
