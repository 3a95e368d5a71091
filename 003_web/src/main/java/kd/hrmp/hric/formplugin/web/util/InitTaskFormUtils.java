/*
 * Opens task pages in new main tabs and moves between tasks. showTaskPage keys opened pages in the
 * session by task id alone, so a task whose page still exists is not opened again. Each of the
 * four skip methods gets a target id from the domain service, either the first or last id or the
 * neighbour of the current id in its range list. It then calls skipTo, which opens the target and
 * closes the current page, or shows a tip when there is no target.
 */
package kd.hrmp.hric.formplugin.web.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IInitTaskDomainService;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;

/**
 * 待办任务页面工具类: 打开任务页面, 在任务间切换(第一个、上一个、下一个、最后一个)
 */
public class InitTaskFormUtils {

    /**
     * 任务页面
     */
    private static final String TASK_FORM = "hric_inittaskform";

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
        // An existing page's id is returned at once, without calling showForm.
        if (HRStringUtils.isNotEmpty(pageId) && SessionManager.getCurrent().getView(pageId) != null) {
            return pageId;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TASK_FORM);
        showParameter.setCaption(taskName);
        showParameter.setCustomParam("id", taskId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ownerView.showForm(showParameter);
        // The key is written after showForm, so it holds the id of the new page.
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
        skipTo(view, taskId, getInitTaskDomainService().getFirstInitTaskId(), true);
    }

    /**
     * 切换到上一个任务
     *
     * @param view 当前任务页面
     * @param taskId 当前任务id
     */
    public static void skipPreviousTask(IFormView view, long taskId) {
        List<Long> rangeTaskIds = getInitTaskDomainService().getInitTaskIdCacheVO(taskId).getRangeTaskIdList();
        // indexOf gives -1 when the current task is missing and 0 when it is first, and both lead
        // to null and the 'first task' tip. Example: list [11, 12, 13] with current 12 gives index
        // 1 and target 11.
        int index = rangeTaskIds.indexOf(taskId);
        skipTo(view, taskId, index > 0 ? rangeTaskIds.get(index - 1) : null, true);
    }

    /**
     * 切换到下一个任务
     *
     * @param view 当前任务页面
     * @param taskId 当前任务id
     */
    public static void skipNextTask(IFormView view, long taskId) {
        List<Long> rangeTaskIds = getInitTaskDomainService().getInitTaskIdCacheVO(taskId).getRangeTaskIdList();
        int index = rangeTaskIds.indexOf(taskId);
        // The index must be found and not last. Example: list [11, 12, 13] with current 13 gives
        // index 2, which equals size - 1, so the target is null and the 'last task' tip is shown.
        skipTo(view, taskId, index >= 0 && index < rangeTaskIds.size() - 1 ? rangeTaskIds.get(index + 1) : null, false);
    }

    /**
     * 切换到最后一个任务
     *
     * @param view 当前任务页面
     * @param taskId 当前任务id
     */
    public static void skipLastTask(IFormView view, long taskId) {
        skipTo(view, taskId, getInitTaskDomainService().getLastInitTaskId(), false);
    }

    /**
     * 打开目标任务并关闭当前任务页面; 没有目标任务(已是第一个/最后一个)时提示
     */
    private static void skipTo(IFormView view, long taskId, Long targetId, boolean backward) {
        // A null id, 0 or the current id means there is nowhere to move, and backward chooses
        // which tip is shown. For example, skipFirstTask on the first task gets its own id back
        // and shows the 'first task' tip.
        if (targetId == null || targetId == 0L || targetId == taskId) {
            view.showTipNotification(backward
                    ? ResManager.loadKDString("已经是第一个任务了", "InitTaskFormUtils_0", "hrmp-hric-formplugin", new Object[0])
                    : ResManager.loadKDString("已经是最后一个任务了", "InitTaskFormUtils_1", "hrmp-hric-formplugin", new Object[0]));
            return;
        }
        // Only id and name are loaded, because the name becomes the new tab's caption.
        DynamicObject target = InitTaskServiceHelper.getTask("id,name", targetId);
        // The current page's parent becomes the owner; when that parent is null, showTaskPage
        // falls back to the current page.
        String pageId = showTaskPage(view, targetId, target.getString("name"), view.getParentView());
        IFormView targetView = SessionManager.getCurrent().getView(pageId);
        if (targetView != null) {
            // This runs only when the target page is found in the session.
            view.sendFormAction(targetView);
        }
        // The current page is closed last, after the target has been opened.
        view.close();
    }

    /**
     * 任务翻页服务: 按排序号、任务类型、接收时间排列的实施项执行任务和数据验证任务(不含子任务, 受数据规则控制)
     */
    private static IInitTaskDomainService getInitTaskDomainService() {
        return ServiceFactory.getService(IInitTaskDomainService.class);
    }
}
