/*
 * Stand-in for the platform class kd.bos.schedule.executor.AbstractTask, written from this project's callers.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.standin.Scheduler;

/** A background task: the scheduler creates it and calls {@link #execute} with the job's parameters. */
public abstract class AbstractTask {

    /**
     * Runs the task.
     *
     * @param requestContext the context the job runs in (may be null when a caller runs the task itself)
     * @param params the job's parameters
     */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /**
     * The handler of messages sent to the running task.
     *
     * @return the handler, or null when the task takes no messages
     */
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * Reports the task's progress; the scheduler keeps it where the task's progress page reads it.
     *
     * @param progress percent done, 0..100
     * @param description the text shown with the progress
     * @param data further data of the report (the stand-in keeps none)
     */
    public void feedbackProgress(int progress, String description, Map<String, Object> data) {
        Scheduler.feedback(this, progress, description);
    }
}
