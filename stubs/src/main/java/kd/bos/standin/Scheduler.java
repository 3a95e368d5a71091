/*
 * Part of the stand-in platform (not a platform class): the scheduler that runs dispatched background
 * tasks in this process and keeps their state (TaskInfo) where ScheduleServiceHelper.queryTask and
 * AbstractTaskClick read it.
 */
package kd.bos.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler {

    /** Told of every progress report of a task it was given to. */
    public interface ProgressListener {
        void onProgress(TaskInfo task);
    }

    private static final Log LOG = LogFactory.getLog(Scheduler.class);

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** The running task objects and the state and listener each reports to. */
    private static final Map<AbstractTask, Object[]> RUNNING = new IdentityHashMap<>();

    private Scheduler() {
    }

    /**
     * Runs the job's task now, in the calling thread, and returns the new task's id once it has ended
     * (normally or not; its TaskInfo tells which). The task gets the current request context and the
     * job's parameters after a JSON round trip, as a job stored by the scheduler hands them back.
     */
    public static String dispatch(JobInfo job, ProgressListener listener) {
        String taskId = UUID.randomUUID().toString();
        TaskInfo info = new TaskInfo(taskId);
        TASKS.put(taskId, info);
        Map<String, Object> params = job.getParams() == null ? new java.util.HashMap<>()
            : JSON.parseObject(JSON.toJSONString(job.getParams()));
        AbstractTask task;
        try {
            task = (AbstractTask) TypesContainer.createInstance(job.getTaskClassname());
        } catch (RuntimeException e) {
            fail(info, e);
            return taskId;
        }
        synchronized (RUNNING) {
            RUNNING.put(task, new Object[] {info, listener});
        }
        info.setStatus(TaskInfo.RUNNING);
        try {
            task.execute(RequestContext.get(), params);
            // the scheduler counts an ended task as done, whatever it reported last
            info.setProgress(100);
            info.setStatus(TaskInfo.COMPLETED);
        } catch (RuntimeException | Error e) {
            LOG.error("[standin] task " + job.getTaskClassname() + " failed: " + e);
            fail(info, e);
        } finally {
            synchronized (RUNNING) {
                RUNNING.remove(task);
            }
        }
        return taskId;
    }

    private static void fail(TaskInfo info, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        info.setFailureReason(trace.toString());
        info.setStatus(TaskInfo.FAILED);
    }

    /** A progress report of a running task: kept on its TaskInfo and passed to its listener. */
    public static void feedback(AbstractTask task, int progress, String description) {
        Object[] state;
        synchronized (RUNNING) {
            state = RUNNING.get(task);
        }
        if (state == null) {
            return;
        }
        TaskInfo info = (TaskInfo) state[0];
        info.setProgress(progress);
        info.setDescription(description);
        if (state[1] != null) {
            ((ProgressListener) state[1]).onProgress(info);
        }
    }

    /** The state of a dispatched task, or null for an unknown id. */
    public static TaskInfo query(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }
}
