package kd.hrmp.hric.formplugin.web.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;

/**
 * 待办任务页面工具类: 打开任务页面, 在任务间切换(第一个、上一个、下一个、最后一个)
 */
public class InitTaskFormUtils {

    /**
     * 任务页面
     */
    private static final String TASK_FORM = "hric_inittaskform";

    /**
     * 任务实体
     */
    private static final String ENTITY_INIT_TASK = "hric_inittask";

    private InitTaskFormUtils() {
    }

    /**
     * 在新页签中打开任务页面; 该任务的页面已打开时不再打开
     *
     * @param view 当前页面
     * @param taskId 任务id
     * @param taskName 任务名称, 作为页面标题
     * @param parentView 新页面的父页面, 为空时为当前页面
     * @return 任务页面的 pageId
     */
    public static String showTaskPage(IFormView view, long taskId, String taskName, IFormView parentView) {
        IFormView ownerView = parentView == null ? view : parentView;
        String sessionKey = TASK_FORM + taskId;
        String pageId = SessionManager.getCurrent().get(sessionKey);
        if (HRStringUtils.isNotEmpty(pageId) && SessionManager.getCurrent().getView(pageId) != null) {
            return pageId;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TASK_FORM);
        showParameter.setCaption(taskName);
        showParameter.setCustomParam("id", taskId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ownerView.showForm(showParameter);
        SessionManager.getCurrent().put(sessionKey, showParameter.getPageId());
        return showParameter.getPageId();
    }

    /**
     * 切换到第一个任务
     *
     * @param view 当前任务页面
     * @param taskId 当前任务id
     */
    public static void skipFirstTask(IFormView view, long taskId) {
        List<DynamicObject> tasks = getNavigableTasks(taskId);
        skipTo(view, taskId, tasks.isEmpty() ? null : tasks.get(0), true);
    }

    /**
     * 切换到上一个任务
     *
     * @param view 当前任务页面
     * @param taskId 当前任务id
     */
    public static void skipPreviousTask(IFormView view, long taskId) {
        List<DynamicObject> tasks = getNavigableTasks(taskId);
        int index = indexOf(tasks, taskId);
        skipTo(view, taskId, index > 0 ? tasks.get(index - 1) : null, true);
    }

    /**
     * 切换到下一个任务
     *
     * @param view 当前任务页面
     * @param taskId 当前任务id
     */
    public static void skipNextTask(IFormView view, long taskId) {
        List<DynamicObject> tasks = getNavigableTasks(taskId);
        int index = indexOf(tasks, taskId);
        skipTo(view, taskId, index >= 0 && index < tasks.size() - 1 ? tasks.get(index + 1) : null, false);
    }

    /**
     * 切换到最后一个任务
     *
     * @param view 当前任务页面
     * @param taskId 当前任务id
     */
    public static void skipLastTask(IFormView view, long taskId) {
        List<DynamicObject> tasks = getNavigableTasks(taskId);
        skipTo(view, taskId, tasks.isEmpty() ? null : tasks.get(tasks.size() - 1), false);
    }

    /**
     * 打开目标任务并关闭当前任务页面; 没有目标任务(已是第一个/最后一个)时提示
     */
    private static void skipTo(IFormView view, long taskId, DynamicObject target, boolean backward) {
        if (target == null || target.getLong("id") == taskId) {
            view.showTipNotification(backward
                    ? ResManager.loadKDString("已经是第一个任务了", "InitTaskFormUtils_0", "hrmp-hric-formplugin", new Object[0])
                    : ResManager.loadKDString("已经是最后一个任务了", "InitTaskFormUtils_1", "hrmp-hric-formplugin", new Object[0]));
            return;
        }
        String pageId = showTaskPage(view, target.getLong("id"), target.getString("name"), view.getParentView());
        IFormView targetView = SessionManager.getCurrent().getView(pageId);
        if (targetView != null) {
            view.sendFormAction(targetView);
        }
        view.close();
    }

    /**
     * 可切换的任务: 与当前任务同一总计划、同一负责人的实施项执行任务和数据验证任务, 按排序号排列
     * (与任务页面打开下一个待处理任务的范围一致, 不限状态)
     */
    private static List<DynamicObject> getNavigableTasks(long taskId) {
        DynamicObject task = InitTaskServiceHelper.getTask(taskId);
        if (task == null || task.getDynamicObject("belongplan") == null || task.getDynamicObject("taskleader") == null) {
            return Collections.emptyList();
        }
        String structNumber = task.getDynamicObject("belongplan").getString("structnumber");
        if (HRStringUtils.isEmpty(structNumber)) {
            return Collections.emptyList();
        }
        String globalPlanStructNumber = structNumber.split("!")[0];
        QFilter qFilter = new QFilter("tasktype", "in", new String[]{"B", "C"});
        qFilter.and(new QFilter("taskleader", "=", task.getDynamicObject("taskleader").getPkValue()));
        qFilter.and(new QFilter("belongplan.structnumber", "like", globalPlanStructNumber + "%"));
        DynamicObject[] tasks = new HRBaseServiceHelper(ENTITY_INIT_TASK)
                .query("id, name, listseq, tasktype", qFilter.toArray(), "listseq asc, tasktype asc, id asc");
        return Arrays.stream(tasks).collect(Collectors.toList());
    }

    private static int indexOf(List<DynamicObject> tasks, long taskId) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getLong("id") == taskId) {
                return i;
            }
        }
        return -1;
    }
}
