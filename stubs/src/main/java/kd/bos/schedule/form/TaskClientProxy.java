/*
 * Stand-in for the platform class kd.bos.schedule.form.TaskClientProxy, written from this project's callers.
 */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * The client's list of tasks running in the background: a task is added when its progress page goes
 * to the background, remembers which progress page (if any) shows it, and a click on it runs the
 * job's click class.
 */
public class TaskClientProxy {

    /** A task in the background list. */
    static final class Entry {
        final String taskId;
        final IFormView view;
        final JobFormInfo jobFormInfo;
        volatile String progressPageId;

        Entry(String taskId, IFormView view, JobFormInfo jobFormInfo) {
            this.taskId = taskId;
            this.view = view;
            this.jobFormInfo = jobFormInfo;
        }
    }

    private static final Map<String, Entry> TASKS = new ConcurrentHashMap<>();

    /** Adds a task to the background list; the view is the page that sent it there. */
    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new Entry(taskInfo.getId(), view, jobFormInfo));
        kd.bos.standin.FormHost.notice("background", "task " + taskInfo.getId()
            + " (clicking it: call kd.bos.schedule.form.TaskClientProxy click " + taskInfo.getId() + ")");
    }

    /** Whether the task is in the background list. */
    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    /** Records which progress page shows the task ("" = none). */
    public static void setProgressPageId(String taskId, String pageId) {
        Entry entry = taskId == null ? null : TASKS.get(taskId);
        if (entry != null) {
            entry.progressPageId = pageId;
        }
    }

    static Entry get(String taskId) {
        return TASKS.get(taskId);
    }

    /**
     * The user clicks the task in the background list: its job's click class handles it; when that
     * asks to clear the task, the task leaves the list and the handler is released.
     */
    public static void click(String taskId) {
        Entry entry = TASKS.get(taskId);
        if (entry == null || entry.jobFormInfo == null || entry.jobFormInfo.getClickClassName() == null) {
            return;
        }
        AbstractTaskClick handler = (AbstractTaskClick) TypesContainer.createInstance(entry.jobFormInfo.getClickClassName());
        handler.bind(entry);
        ClickEventArgs args = new ClickEventArgs(taskId);
        handler.click(args);
        if (args.isClearTask()) {
            TASKS.remove(taskId);
            handler.release();
        }
    }
}
