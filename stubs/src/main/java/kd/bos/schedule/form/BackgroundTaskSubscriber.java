/*
 * Stand-in for the platform class kd.bos.schedule.form.BackgroundTaskSubscriber, written from this project's callers.
 */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Scheduler;

/**
 * Watches a task that went to the background until it ends (run by {@code ThreadPools.executeOnce});
 * it then stops watching, and the task stays in the background list for the user to click.
 */
public class BackgroundTaskSubscriber implements Runnable {

    private final String taskId;

    /**
     * @param requestContext the context of the user who sent the task away (the stand-in has one context)
     * @param jobFormInfo the task's job (already in the background list)
     * @param taskId the task to watch
     */
    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        TaskInfo task = Scheduler.query(taskId);
        while (task != null && !task.isTaskEnd()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
