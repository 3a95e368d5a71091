/*
 * Stand-in for the platform class kd.bos.schedule.executor.AbstractTask, written from this project's callers.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A background task: the scheduler creates it and calls {@link #execute} with the job's parameters. */
public abstract class AbstractTask {

    /**
     * Runs the task.
     *
     * @param requestContext the context the job runs in (may be null when a caller runs the task itself)
     * @param params the job's parameters
     */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
