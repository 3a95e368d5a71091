/*
 * Stand-in for the platform class kd.bos.schedule.api.JobType, written from this project's callers.
 */
package kd.bos.schedule.api;

/** How a job is run: the project only dispatches jobs to run at once. */
public enum JobType {
    /** Run now, once. */
    REALTIME
}
