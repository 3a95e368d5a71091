/*
 * Stand-in for the platform class kd.bos.servicehelper.schedule.ScheduleServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Scheduler;

/** Dispatches background jobs and reads the state of their tasks. */
public class ScheduleServiceHelper {

    /**
     * Dispatches a job. The stand-in runs its task at once, in this thread (see {@link Scheduler}).
     *
     * @return the id of the task that ran the job
     */
    public static String dispatch(JobInfo jobInfo) {
        return Scheduler.dispatch(jobInfo, null);
    }

    /** The state of a task: progress, status, failure. */
    public static TaskInfo queryTask(String taskId) {
        return Scheduler.query(taskId);
    }
}
