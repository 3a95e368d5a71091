/*
 * Implements a list-page plugin base that opens lookup (F7) list dialogs and runs the
 * "initialization finish" operation for plans or tasks. A caller fills initTaskDycs and opType and
 * opens the confirmation form through formShowParameter. It then calls initTaskCompleteHandle,
 * which runs the pre-task, in-progress and status checks in turn and stops at the first one that
 * fails. On success, initTaskComplete runs inside one transaction. Manual-entry tasks get their
 * finish flag written directly, and the other tasks are grouped by intermediate table and passed
 * to BatchChangeSuccessStatusHandle. Last, a progress form opens; it carries a background job only
 * when non-manual tasks were present. Check failures reach the client as a showMessage action
 * built by addAction.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.service.InitExecTaskCallbackServiceHelper;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;
import kd.hrmp.hric.bussiness.service.task.handle.BatchChangeSuccessStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.formplugin.web.initfinishhandle.InitTaskFinishTask;
import kd.hrmp.hric.formplugin.web.initfinishhandle.InitTaskFinishTaskClick;

/**
 * 列表插件基类：提供F7弹窗以及计划/任务初始化完成的校验与处理
 */
public class BosUserF7AndInitFinishPlugin extends HRDataBaseList {
    protected static Log LOG = LogFactory.getLog(BosUserF7AndInitFinishPlugin.class);
    private String PRE_PLAN_NOTE = ResManager.loadKDString("执行【初始化完成】操作，将会对所选计划下任务里“已同步到业务表的数据“初始化状态从“已验证”更新为“已完成”.",
            "BosUserF7AndInitFinishPlugin_0", "hrmp-hric-formplugin", new Object[0]);
    private String PRE_TASK_NOTE = ResManager.loadKDString("执行【初始化完成】操作，将会对所选任务里“已同步到业务表的数据“初始化状态从“已验证”更新为“已完成”.",
            "BosUserF7AndInitFinishPlugin_1", "hrmp-hric-formplugin", new Object[0]);
    private String NOTE = ResManager.loadKDString("此操作不可逆，请谨慎操作。（状态为“已完成”的数据将能作为正常业务使用）",
            "BosUserF7AndInitFinishPlugin_2", "hrmp-hric-formplugin", new Object[0]);
    private String LABEL_TASK = ResManager.loadKDString("任务", "BosUserF7AndInitFinishPlugin_3", "hrmp-hric-formplugin", new Object[0]);
    private String LABEL_PLAN = ResManager.loadKDString("计划", "BosUserF7AndInitFinishPlugin_4", "hrmp-hric-formplugin", new Object[0]);

    private String INIT_FINISH_CAPTION = ResManager.loadKDString("初始化完成确认",
            "BosUserF7AndInitFinishPlugin_5", "hrmp-hric-formplugin", new Object[0]);
    protected String UPDATE_INIT_FINISH = ResManager.loadKDString("“更新初始化数据状态为已完成”服务",
            "BosUserF7AndInitFinishPlugin_6", "hrmp-hric-formplugin", new Object[0]);
    private String PRE_TASK_TIP = ResManager.loadKDString("\"%1$s\"的前置任务\"%2$s\"还未执行初始化完成，请先去执行\"%3$s\"的初始化完成；",
            "BosUserF7AndInitFinishPlugin_11", "hrmp-hric-formplugin", new Object[0]);

    /**
     * Import-data-source codes for which a non-parent task must have an import template;
     * getImprotTemplatNotNullTaskStream drops such tasks when their template is null.
     */
    protected static final List<String> INIT_FOR_DATASOURCE = Lists.newArrayList("A", "B");
    // 当前批次的任务
    protected DynamicObject[] initTaskDycs;
    // 生成临时导入表的批次号
    protected String currBatchNumber;
    /**
     * Passed unchanged to the progress form and the background job through initCustomParams.
     */
    protected String logStr;
    /**
     * 可以是计划进来的也可以是任务进来的
     */
    protected String opType;
    /**
     * Filled by updateManualEntryTask and never cleared in this class, so their sizes at progress
     * time are the counts sent in initCustomParams.
     */
    protected List<DynamicObject> manualEntryTask = new ArrayList<>();
    protected List<DynamicObject> nonManualEntryTask = new ArrayList<>();

    private final String MSG = "msg";
    private final String DETAIL = "detail";
    private final String MESSAGE_TYPE = "messageType";
    private final String SHOW_MESSAGE = "showMessage";
    private final String CONFIRM_CALLBACK_LISTENER = "ConfirmCallBackListener";
    private String TASK_TEXT = ResManager.loadKDString("继续执行任务初始化完成", "BosUserF7AndInitFinishPlugin_14", "hrmp-hric-formplugin", new Object[0]);

    private String PLAN_TEXT = ResManager.loadKDString("继续执行计划初始化完成", "BosUserF7AndInitFinishPlugin_13", "hrmp-hric-formplugin", new Object[0]);

    /**
     * Used only by getAllSonTask to load child tasks of combined tasks.
     */
    IInitTaskEntityService iInitTaskEntityService = ServiceFactory.getService(IInitTaskEntityService.class);

    /**
     * Opens the modal confirmation form for plan or task init finish; its close callback uses the
     * action id "hric_initfinishopconf", which the caller's closed-callback handling must match.
     */
    protected void formShowParameter(String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hric_initfinishopconf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(getCustomParams(type));
        setStyleCss(showParameter);
        // Any type other than "plan" is treated as a task here, even though initTaskCompleteHandle
        // rejects unknown op types.
        if (HRStringUtils.equals(type, "plan")) {
            // 计划统一事务标题：计划+初始化完成确认
            showParameter.setCaption(LABEL_PLAN + INIT_FINISH_CAPTION);
        } else {
            // 任务统一事务标题：任务+初始化完成确认
            showParameter.setCaption(LABEL_TASK + INIT_FINISH_CAPTION);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "hric_initfinishopconf"));
        getView().showForm(showParameter);
    }

    /**
     * Gives the dialog a taller height for languages other than Simplified and Traditional
     * Chinese, because their text wraps onto more lines.
     */
    private void setStyleCss(FormShowParameter showParameter) {
        StyleCss css = new StyleCss();
        Lang currLang = Lang.get();
        // 语言显示过长，高度修改
        if (currLang == Lang.zh_CN || currLang == Lang.zh_TW) {
            css.setHeight("320px");
        } else {
            css.setHeight("380px");
        }
        showParameter.getOpenStyle().setInlineStyleCss(css);
    }

    /**
     * Builds the texts shown on the confirmation form: a warning note, an explanation naming the
     * phrase the user must type, that phrase under "confirmtext2", and an acknowledgement sentence
     * with the plan or task label filled into both placeholders.
     */
    private Map<String, Object> getCustomParams(String type) {
        Map<String, Object> params = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        if (HRStringUtils.equals(type, "plan")) {
            sb.append(PRE_PLAN_NOTE).append(NOTE);
            params.put("note", sb.toString());
            params.put("explain", String.format(Locale.ROOT, ResManager.loadKDString("如需继续执行计划初始化完成, 请输入文字: %1$s",
                    "BosUserF7AndInitFinishPlugin_7", "hrmp-hric-formplugin", new Object[0]), PLAN_TEXT));
            params.put("confirmtext2", PLAN_TEXT);
            params.put("confirmtext", String.format(Locale.ROOT, ResManager.loadKDString("我已知晓执行%1$s初始化完成带来的影响，确认继续执行%2$s初始化完成。",
                    "BosUserF7AndInitFinishPlugin_8", "hrmp-hric-formplugin", new Object[0]), LABEL_PLAN, LABEL_PLAN));
        } else {
            sb.append(PRE_TASK_NOTE).append(NOTE);
            params.put("note", sb.toString());
            params.put("explain", String.format(Locale.ROOT, ResManager.loadKDString("如需继续执行任务初始化完成, 请输入文字: %1$s",
                    "BosUserF7AndInitFinishPlugin_15", "hrmp-hric-formplugin", new Object[0]), TASK_TEXT));
            params.put("confirmtext", String.format(Locale.ROOT, ResManager.loadKDString("我已知晓执行%1$s初始化完成带来的影响，确认继续执行%2$s初始化完成。",
                    "BosUserF7AndInitFinishPlugin_8", "hrmp-hric-formplugin", new Object[0]), LABEL_TASK, LABEL_TASK));
            params.put("confirmtext2", TASK_TEXT);
        }
        // "type" lets the confirmation form and its close handling tell the plan flow from the
        // task flow.
        params.put("type", type);
        return params;
    }

    /**
     * Runs the checks in a fixed order, and the short-circuit means only the first failing check's
     * message reaches the user. Pre-task finish comes first, then whether an earlier finish run is
     * still recorded, then plan or task status.
     */
    protected void initTaskCompleteHandle() {
        // 校验任务前置任务的执行情况，并收集前置任务的name,如果前置任务未执行完成，则需要提醒用户先去执行
        if (!checkPreTaskInitFinishStatusIsCompleted() || !checkTaskInitFinishStatusIsCompleted()) {
            return;
        }
        if (HRStringUtils.equals(this.opType, "plan")) {
            if (!checkPlanStatus()) {// 校验计划状态是否都已完成
                return;
            }
        } else if (HRStringUtils.equals(this.opType, "task")) {
            if (!checkTaskStatus()) { // 校验任务是否都已验证通过
                return;
            }
        } else {
            // An unknown opType ends the flow silently, with no message.
            return;
        }
        // Reached only after every check for the current opType has passed.
        initTaskComplete();
    }

    /**
     * Collects one tip per failed rule for each task in initTaskDycs and shows them all together.
     * A task whose taskstatus is not "C" gets only that tip, because of the early return.
     * Otherwise the other rules are checked: it must not be of tasktype "C", it must not already
     * have initfinish "A", and its matching tasktype "C" task must have status "C".
     */
    protected boolean checkTaskStatus() {
        ArrayList<String> tipsList = new ArrayList<>();
        // Loaded once before the loop, so the per-task lookup below searches memory instead of
        // querying once for each task.
        DynamicObject[] tasks = getTasks();
        Arrays.stream(initTaskDycs).forEach(task -> {
            String taskInitFinish = task.getString("initfinish");
            String taskStatus = task.getString("taskstatus");
            String taskType = task.getString("tasktype");
            String taskName = task.getString("name");
            if (!HRStringUtils.equals(taskStatus, "C")) {
                tipsList.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”状态不是已完成，不能执行%2$s；",
                        "InitPlanTaskListPlugin_13", "hrmp-hric-formplugin", new Object[0]), taskName, UPDATE_INIT_FINISH));
                return;
            }
            if (HRStringUtils.equals("C", taskType)) {
                tipsList.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”为数据验证任务，不能执行%2$s；",
                        "InitPlanTaskListPlugin_10", "hrmp-hric-formplugin", new Object[0]), taskName, UPDATE_INIT_FINISH));
            }
            if (HRStringUtils.equals(taskInitFinish, "A")) {
                tipsList.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”已执行%2$s，不能重复执行；",
                        "InitPlanTaskListPlugin_11", "hrmp-hric-formplugin", new Object[0]), taskName, UPDATE_INIT_FINISH));
            }
            // The matching validation task must share both belongplan and implitemrel id with the
            // current task. For example, a task in plan 10 with implitemrel 7 is checked against
            // the first tasktype "C" task whose plan is 10 and whose implitemrel is 7.
            String planId = task.getString("belongplan");
            long implItemRelId = task.getDynamicObject("implitemrel").getLong("id");
            Optional<DynamicObject> first = Arrays.stream(tasks)
                    .filter(it -> HRStringUtils.equals(planId, it.getString("belongplan")))
                    .filter(it -> Long.valueOf(implItemRelId).equals(it.getDynamicObject("implitemrel").getLong("id")))
                    // 同一计划、同一实施项目下的数据验证任务
                    .filter(it -> HRStringUtils.equals(it.getString("tasktype"), "C"))
                    .findFirst();
            // If no matching validation task exists, including when getTasks returned an empty
            // array, this rule adds no tip.
            if (first.isPresent()) {
                DynamicObject dyc = first.get();
                if (dyc != null && !HRStringUtils.equals(dyc.getString("taskstatus"), "C")) {
                    tipsList.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”未标记验证通过，不能执行%2$s；", "InitPlanTaskListPlugin_12", "hrmp-hric-formplugin", new Object[0]), taskName, UPDATE_INIT_FINISH));
                }
            }
        });
        // Any tip at all fails the whole selection; nothing is partly processed.
        if (!ObjectUtils.isEmpty(tipsList)) { // 代表有校验不满足的，进行提示
            addAction(getTipsMsg(tipsList), MessageTypes.Default, null, (AbstractFormView) getView());
            return false;
        }
        return true;
    }

    /**
     * 获取top计划下所有子计划的所有任务信息，用于校验任务是否已验证通过
     */
    private DynamicObject[] getTasks() {
        // The top plan's structnumber comes from the form's custom parameters, and without it no
        // tasks are loaded.
        String structnumber = (String) getView().getFormShowParameter().getCustomParam("structnumber");
        if (HRStringUtils.isEmpty(structnumber)) {
            return new DynamicObject[0];
        }
        // Sub plans are found by structnumber, so the result covers the whole plan subtree before
        // its tasks are loaded by plan id.
        DynamicObject[] dys = InitPlanServiceHelper.getSubPlanIdsByStructNumber(structnumber);
        List<Long> subPlanIdList = Arrays.stream(dys).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        return InitTaskServiceHelper.getTaskByPlanIds(subPlanIdList);
    }

    /**
     * Validates every plan under the reduced structnumber roots of the selected rows. Each plan
     * needs planstatus "C" and must not already have initfinish "A", and all tips are shown
     * together.
     */
    protected boolean checkPlanStatus() {
        DynamicObject[] dys = InitPlanServiceHelper.getPlanByStructNumbers(getStructNumber());
        List<String> tipsList = new ArrayList<>();
        for (DynamicObject dyc : dys) {
            String planStatus = dyc.getString("planstatus");
            String initFinish = dyc.getString("initfinish");
            String planName = dyc.getString("name");
            if (!HRStringUtils.equals(planStatus, "C")) {
                tipsList.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”状态不是已完成，不能执行%2$s；",
                        "InitPlanListPlugin_6", "hrmp-hric-formplugin", new Object[0]), planName, UPDATE_INIT_FINISH));
            }
            if (HRStringUtils.equals(initFinish, "A")) {
                tipsList.add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”已执行%2$s，不能重复执行；",
                        "InitPlanListPlugin_7", "hrmp-hric-formplugin", new Object[0]), planName, UPDATE_INIT_FINISH));
            }
        }
        if (ObjectUtils.isEmpty(tipsList)) {
            return true;
        }
        // 有校验不满足的，进行提示
        addAction(getTipsMsg(tipsList), MessageTypes.Default, null, (AbstractFormView) getView());
        return false;
    }


    /**
     * Reduces the selected plans' structnumbers to the topmost roots, so a plan that is already
     * covered by a selected ancestor is not counted twice. Sorting puts a prefix before its
     * extensions, so each value only needs comparing with the last kept root. Example: "0101",
     * "02", "01" sort to "01", "0101", "02"; "0101" starts with "01" and is skipped, giving ["01",
     * "02"].
     */
    protected List<String> getStructNumber() {
        LinkedList<String> queue = new LinkedList<String>();
        // Assumes each selected row's primary key is a Long plan id.
        List<Long> planIds = getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        DynamicObject[] plans = InitPlanServiceHelper.getPlanStructNumberByIdList(planIds);
        List<String> structNumbers = Arrays.stream(plans).map(plan -> plan.getString("structnumber")).sorted()
                .collect(Collectors.toList());
        for (String str : structNumbers) {
            if (!queue.isEmpty() && str.startsWith(queue.getLast())) {
                continue;
            }
            queue.offer(str);
        }
        return queue;
    }

    /**
     * 1、手工录入的任务，直接更新初始化状态为已完成 2、需要进行导表的，调用导表处理逻辑
     */
    protected void initTaskComplete() {
        // Manual updates, plan status updates and the batch status change share this transaction,
        // so a failure in any of them rolls back all of them.
        TXHandle required = TX.required();
        try {
            updateManualEntryTask();
            // 手工录入的更新完成后，需要操作下任务所属计划（判断所属计划是否初始化完成）
            updateManualEntryTaskBelongPlan();
            // Non-manual tasks need their intermediate-table data moved to the finished state
            // through the batch handle.
            if (!CollectionUtils.isEmpty(nonManualEntryTask)) {
                callHandleMethed(nonManualEntryTask);
            } else {
                // When every task is manual entry, the progress form opens without a background
                // job. This happens inside the try, so the transaction is closed by the finally
                // block afterwards.
                showProgressForm(true);
                return;
            }
        } catch (Exception e) {
            // The exception is rethrown after marking rollback, so the caller still sees the
            // failure and the progress form is not shown.
            required.markRollback();
            throw e;
        } finally {
            required.close();
        }
        // Reached only on the non-manual path after the transaction has closed; false makes
        // showProgressForm dispatch the background job.
        showProgressForm(false);
    }

    /**
     * 为非手工录入的任务（含组合任务的子任务）收集导入模板的中间表，并批量更新为已完成状态
     *
     * @param nonManualEntryTask 非手工录入的任务
     * @throws KDException
     */
    private void callHandleMethed(List<DynamicObject> nonManualEntryTask) throws KDException {

        // Template ids come from the child tasks of combined tasks and from the top-level tasks,
        // so one getTemps call can resolve every intermediate table that is needed.
        List<Long> tempIdList = new ArrayList<>();
        Map<Long, List<DynamicObject>> allSonTask = getAllSonTask(nonManualEntryTask);
        allSonTask.values().forEach(taskList -> rememberTempId(taskList, tempIdList));
        rememberTempId(nonManualEntryTask, tempIdList);

        Map<Long, DynamicObject> temps = InitTemplateServiceHelper.getTemps(tempIdList);
        Set<MidTableHandleInfo> midTableHandleInfos = new HashSet<>();
        // A fresh batch number for each run; it is stored on every callback object and later sent
        // to the progress form through initCustomParams.
        currBatchNumber = ID.genStringId();
        // The same filter used to collect template ids decides which tasks get a handle info, so
        // each task without a required template is skipped in both places.
        getImprotTemplatNotNullTaskStream(nonManualEntryTask).forEach(task -> {
            if (task.getBoolean("haschildren")) {
                List<DynamicObject> sonTaskList = allSonTask.get(task.getLong("id"));
                midTableHandleInfos.add(structMidTableHandleInfo(temps, task, sonTaskList, true));
            } else {
                midTableHandleInfos.add(structMidTableHandleInfo(temps, task, null, false));
            }
        });
        // 去掉没有中间表的任务
        midTableHandleInfos.remove(null);
        // Nulls were removed above; the set also collapses any entries that MidTableHandleInfo
        // treats as equal.
        new BatchChangeSuccessStatusHandle(new ArrayList<>(midTableHandleInfos)).handle();
    }

    /**
     * Builds the batch-handle entry for one task. The callback key is the task id plus the FINISH
     * button key; for example, id 123 gives "123-" followed by that key. A combined task becomes
     * one entry holding sub-entries for each child that has an intermediate table. A plain task
     * without an intermediate table returns null.
     */
    private MidTableHandleInfo structMidTableHandleInfo(Map<Long, DynamicObject> tempMap, DynamicObject task,
                                                        List<DynamicObject> sonTaskList, boolean isCombinedTask) {
        String taskId = task.getString("id") + "-" + OperateEnum.FINISH.getBtnKey();
        Map<String, Object> param = new HashMap<>();
        param.put("taskId", task.getString("id"));
        param.put("taskName", task.getString("name"));
        ExecTaskCallbackBo execTaskCallbackBo = new ExecTaskCallbackBo(taskId, currBatchNumber,
                "exectask.callback.class.initplanortaskfinish", param);
        // Children whose template or intermediate table cannot be resolved are left out, but the
        // parent entry is still returned, even when it has no sub-entries.
        if (isCombinedTask) {
            List<MidTableHandleInfo> subTaskHandleInfoList = Lists.newArrayListWithExpectedSize(AppConstants.LIST_SIZE);
            sonTaskList.forEach(sonTask -> {
                long sonTaskId = sonTask.getLong("id");
                String mediateTblNumber = getTempDyc(tempMap, sonTask);
                if (HRStringUtils.isEmpty(mediateTblNumber)) {
                    return;
                }
                MidTableHandleInfo midTableHandleInfo = new MidTableHandleInfo(sonTaskId, mediateTblNumber, false);
                subTaskHandleInfoList.add(midTableHandleInfo);
            });
            return new MidTableHandleInfo(task.getLong("id"), execTaskCallbackBo, subTaskHandleInfoList, OperateEnum.FINISH);
        } else {

            String mediateTblNumber = getTempDyc(tempMap, task);
            if (HRStringUtils.isEmpty(mediateTblNumber)) {
                return null;
            }

            return new MidTableHandleInfo(task.getLong("id"),
                    mediateTblNumber,
                    execTaskCallbackBo);
        }
    }

    /**
     * Looks up the intermediate table number through implitemrel, then initimporttemplat, then the
     * preloaded template map, and returns an empty string when the template reference or the map
     * entry is missing.
     */
    private String getTempDyc(Map<Long, DynamicObject> tempMap, DynamicObject sonTask) {
        DynamicObject sonTaskImplItem = sonTask.getDynamicObject("implitemrel");
        DynamicObject sonTaskTemp = sonTaskImplItem.getDynamicObject("initimporttemplat");
        if (sonTaskTemp == null) {
            return "";
        }
        Long sonTaskTempId = sonTaskTemp.getLong("id");
        DynamicObject temp = tempMap.get(sonTaskTempId);
        if (temp == null) {
            return "";
        }
        return temp.getString("intermediatetable");
    }

    /**
     * Appends template ids to the shared list in place; the same id can be added more than once
     * when tasks share a template.
     */
    private void rememberTempId(List<DynamicObject> taskList, List<Long> tempIdList) {
        getImprotTemplatNotNullTaskStream(taskList).forEach(task -> {
            DynamicObject implItem = task.getDynamicObject("implitemrel");
            DynamicObject doc = implItem.getDynamicObject("initimporttemplat");
            if (doc == null) {
                return;
            }
            tempIdList.add(doc.getLong("id"));
        });
    }

    /**
     * Loads the child tasks of all given tasks in one call and groups them by parent id. Children
     * without a parent reference are dropped, and an empty map comes back when none exist.
     */
    private Map<Long, List<DynamicObject>> getAllSonTask(List<DynamicObject> nonManualEntryTask) {
        Set<Long> parentTaskId = nonManualEntryTask.stream().map(task -> task.getLong("id"))
                .collect(Collectors.toSet());
        DynamicObject[] sonTaskArr = iInitTaskEntityService.getSubTaskByParentIds(parentTaskId);
        if (ObjectUtils.isEmpty(sonTaskArr)) {
            return Maps.newHashMap();
        }
        Map<Long, List<DynamicObject>> sonTaskMap = Maps.newHashMap();
        Arrays.stream(sonTaskArr).forEach(task -> {
            DynamicObject parent = task.getDynamicObject("parent");
            if (parent == null) {
                return;
            }
            long parentId = parent.getLong("id");

            if (sonTaskMap.containsKey(parentId)) {
                sonTaskMap.get(parentId).add(task);
            } else {

                // On the first child of a parent, a new list is created that already holds that
                // child; later children are appended to it above.
                sonTaskMap.put(parentId, new ArrayList<DynamicObject>() {
                    private static final long serialVersionUID = 1L;

                    {
                        this.add(task);
                    }
                });
            }
        });
        return sonTaskMap;
    }

    /**
     * Splits initTaskDycs by the data source of their implitemrel. Tasks without an implitemrel
     * are logged and go into neither list. Data source "C" tasks get initfinish set to "A" in
     * memory and are saved in one updateTaskInfo call.
     */
    private void updateManualEntryTask() {
        Arrays.stream(this.initTaskDycs).forEach(dyc -> {
            DynamicObject implItemRel = dyc.getDynamicObject("implitemrel");
            if (implItemRel == null) {
                LOG.info("[HRIC] method:InitTaskComplete(), The task:{} has no associated implementation item",
                        dyc.getString("number"));
                return;
            }
            if (HRStringUtils.equals(implItemRel.getString("initfordatasource"), "C")) {
                dyc.set("initfinish", "A");
                this.manualEntryTask.add(dyc);
            } else {
                this.nonManualEntryTask.add(dyc);
            }
        });
        // No save call is made when no manual-entry task was found.
        if (CollectionUtils.isEmpty(this.manualEntryTask)) {
            return;
        }
        InitTaskServiceHelper.updateTaskInfo(this.manualEntryTask.toArray(new DynamicObject[0]));
    }

    /**
     * Keeps tasks that have children, tasks whose data source is outside INIT_FOR_DATASOURCE, and
     * tasks in INIT_FOR_DATASOURCE that have an import template. Only INIT_FOR_DATASOURCE tasks
     * without a template are dropped.
     */
    private Stream<DynamicObject> getImprotTemplatNotNullTaskStream(List<DynamicObject> nonManualEntryTask) {
        return nonManualEntryTask.stream().filter(task -> {
            if (task.getBoolean("haschildren")) {
                return true;
            }
            DynamicObject implItem = task.getDynamicObject("implitemrel");
            if (INIT_FOR_DATASOURCE.contains(implItem.getString("initfordatasource"))) {
                DynamicObject doc = implItem.getDynamicObject("initimporttemplat");
                if (doc == null) {
                    LOG.info("[HRIC] method:initTaskComplete()，The task:{} has no initImprotTemplat。",
                            task.getString("number"));
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Lets the plan service recompute the finish status of the plans that own the manual-entry
     * tasks just saved; it does nothing when there were none.
     */
    private void updateManualEntryTaskBelongPlan() {
        if (CollectionUtils.isEmpty(this.manualEntryTask)) {
            return;
        }
        InitPlanServiceHelper.updateCurrTaskBelongPlanFinishStatus(this.manualEntryTask);
    }

    /**
     * Joins the tips with a newline after each one and skips empty entries, such as the blanks
     * checkTaskInitFinishStatusIsCompleted produces for callback records without params.
     */
    protected String getTipsMsg(List<String> tipsList) {
        StringBuilder msg = new StringBuilder();
        tipsList.stream().filter(tip -> HRStringUtils.isNotEmpty(tip))
                .forEach(tip -> msg.append(tip).append("\n"));
        return msg.toString();
    }

    /**
     * Prepares, but does not show, a modal single-select lookup list of 900x600 for the given base
     * data form. The caller chooses callBackString, which comes back as the close callback's
     * action id.
     */
    protected ListShowParameter showF7Base(String callBackString, String baseNumber) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(baseNumber);
        showParameter.setFormId(FormMetadataCache.getListFormConfig(baseNumber).getF7ListFormId());
        OpenStyle style = new OpenStyle();
        StyleCss css = new StyleCss();
        style.setShowType(ShowType.Modal);
        css.setWidth("900px");
        css.setHeight("600px");
        style.setInlineStyleCss(css);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackString));
        showParameter.setOpenStyle(style);
        showParameter.setShowTitle(false);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setAppId("hric");
        showParameter.setHasRight(true);
        return showParameter;
    }

    protected void showConfirmMessage(String topTips, ListSelectedRowCollection selectedRows,
                                      DynamicObjectCollection errRows, String verifyTips) {
        // topTips takes three placeholders in this order: total selected, succeeded (total minus
        // errors), and failed. For example, 5 selected rows with 2 error rows are formatted as 5,
        // 3, 2.
        getView().showConfirm(
                String.format(Locale.ROOT, topTips, selectedRows.size(), selectedRows.size() - errRows.size(), errRows.size()),
                getTipsMsg(errRows, verifyTips), MessageBoxOptions.OK, ConfirmTypes.Default, null);

        // Refreshes the parent list and pushes that view's pending actions to the client through
        // this view.
        IFormView formView = this.getView().getParentView();
        formView.invokeOperation("refresh");
        this.getView().sendFormAction(formView);
    }

    /**
     * tipMessage is a format string with one placeholder that receives each error row's name, one
     * line per row.
     */
    protected String getTipsMsg(DynamicObjectCollection errRows, String tipMessage) {
        StringBuilder msg = new StringBuilder();
        errRows.forEach(tip -> {
            String name = tip.getString("name");
            msg.append(String.format(Locale.ROOT, tipMessage, name)).append("\n");
        });
        return msg.toString();
    }

    /**
     * 校验任务的初始化完成是否正在执行中
     */
    protected boolean checkTaskInitFinishStatusIsCompleted() {
        // Looks for execution-callback records under the selected tasks' ids. Any record found
        // means an earlier operation is still registered, and the method returns false whether or
        // not its params could be read.
        if (ObjectUtils.isEmpty(this.initTaskDycs)) {
            return true;
        }
        List<String> taskIdList = Arrays.stream(this.initTaskDycs).map(task -> task.getString("id"))
                .collect(Collectors.toList());
        DynamicObject[] tasks = InitExecTaskCallbackServiceHelper.queryBasicInfoByNumbers(taskIdList);
        if (ObjectUtils.isEmpty(tasks)) {
            return true;
        }
        // Each record's param JSON is read for taskName. If parsing fails, the error is logged and
        // an empty map is used, which becomes an empty tip that getTipsMsg skips.
        List<String> taskNameList = Arrays.stream(tasks).map(task -> task.getString("param")).map(str -> {
            try {
                return (Map<String, Object>) HRJSONUtils.cast(str, Map.class);
            } catch (IOException e) {
                LOG.info("[HRIC] method:checkTaskInitFinishStatus(),Format conversion error[String -> Map],case:{}", e);
                return new HashMap<String, Object>();
            }
        }).map(param -> {
            if (!CollectionUtils.isEmpty(param)) {
                return String.format(Locale.ROOT, ResManager.loadKDString("%s任务正在执行其他操作，请等待。",
                        "InitPlanListPlugin_9", "hrmp-hric-formplugin", new Object[0]), param.get("taskName"));
            }
            return "";
        }).collect(Collectors.toList());
        // 代表有校验不满足的，进行提示
        addAction(getTipsMsg(taskNameList), MessageTypes.Default, null, (AbstractFormView) getView());
        return false;
    }

    /**
     * 校验所选计划下的所有任务的前置任务是否都执行初始化完成。有一个不是完成状态的，则不能继续执行
     * B的前置任务为A，这时不能仅仅校验A的状态，还应考虑自身的状态，若前置任务A与自身B同在被操作中，则不需要提醒
     */
    protected boolean checkPreTaskInitFinishStatusIsCompleted() {
        // Maps each selected task id to the ids in its pretask collection and loads all of those
        // pre-tasks in one query. Duplicate ids keep their first object.
        if (ObjectUtils.isEmpty(this.initTaskDycs)) {
            return true;
        }
        Map<Long, List<Long>> currTaskIdMap = new HashMap<>();
        List<Long> allPreTaskIdList = new ArrayList<>();
        Arrays.stream(this.initTaskDycs).forEach(dyc -> {
            DynamicObjectCollection preTasks = dyc.getDynamicObjectCollection("pretask");
            List<Long> preTaskIdList = preTasks.stream().map(task -> task.getLong("fbasedataid_id")).collect(Collectors.toList());
            allPreTaskIdList.addAll(preTaskIdList);
            currTaskIdMap.put(dyc.getLong("id"), preTaskIdList);
        });
        DynamicObject[] preTaskList = InitTaskServiceHelper.getTaskList(allPreTaskIdList);
        Map<Long, DynamicObject> preTaskMap = Stream.of(preTaskList).collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (before, after) -> before));
        StringBuilder tips = new StringBuilder();
        // 遍历所选的任务清单，查找出其对应的前置任务是否有未执行初始化完成的
        Arrays.stream(this.initTaskDycs).forEach(task -> {
            String taskName = task.getLocaleString("name").getLocaleValue();
            // 获取当前任务id对应的前置任务
            List<Long> currTaskPreTaskId = currTaskIdMap.get(task.getLong("id"));
            // A pre-task that is not finished (initfinish other than "A") is reported unless it is
            // itself among the selected tasks. For example, when B depends on A and both are
            // selected, no tip is added, because A is finished in the same run.
            currTaskPreTaskId.forEach(id -> {
                DynamicObject currPreTask = preTaskMap.get(id);
                if (!HRStringUtils.equals(currPreTask.getString("initfinish"), "A")
                        && !currTaskIdMap.containsKey(id)) {
                    String preTaskName = currPreTask.getLocaleString("name").getLocaleValue();
                    tips.append(String.format(Locale.ROOT, PRE_TASK_TIP, taskName, preTaskName, preTaskName))
                            .append("\n");
                }
            });
        });
        // An empty tips buffer means every pre-task is finished or selected together with its
        // dependent.
        if (tips.length() <= 0) {
            return true;
        }
        addAction(tips.toString(), MessageTypes.Default, null, (AbstractFormView) getView());
        return false;
    }

    /**
     * 初始化完成页面跳转
     */
    private void showProgressForm(boolean isAllManualEntryTask) {
        // Opens the modal progress form. For a run with non-manual tasks, the serialized job info
        // is placed under a key equal to the form id, and the form can use it to follow the
        // background job.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hric_planortaskfinish");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(initCustomParams());

        if (!isAllManualEntryTask) {
            JobFormInfo jobFormInfo = dispatch();
            showParameter.getCustomParams().put("hric_planortaskfinish",
                    SerializationUtils.toJsonString(jobFormInfo));
        }

        // Only the plan flow sets a caption here; the task flow keeps the form's own caption.
        if (HRStringUtils.equals(this.opType, "plan")) {
            showParameter.setCaption(ResManager.loadKDString("计划初始化完成", "BosUserF7AndInitFinishPlugin_9", "hrmp-hric-formplugin",
                    new Object[0]));
        }
        getView().showForm(showParameter);
    }

    /**
     * Shared by the progress form and the job parameters. The view must carry an "id" custom
     * parameter, which is sent as masterPlanId, and a parent view, whose page id is sent as
     * planInfoPageId.
     */
    private HashMap<String, Object> initCustomParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
        params.put("currBatchNumber", this.currBatchNumber);
        params.put("opType", this.opType);
        params.put("logStr", this.logStr);
        params.put("manualEntryTaskCount", this.manualEntryTask.size());
        params.put("nonManualEntryTask", this.nonManualEntryTask.size());
        params.put("masterPlanId", getView().getFormShowParameter().getCustomParam("id").toString());
        params.put("planInfoPageId", getView().getParentView().getPageId());
        return params;
    }

    /**
     * 后台任务
     */
    private JobFormInfo dispatch() {
        // Describes a realtime job run as the current user. Its random UUID id and
        // InitTaskFinishTask class go with the same parameters the progress form receives.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hric");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        if (HRStringUtils.equals(this.opType, "plan")) {
            jobInfo.setName(ResManager.loadKDString("计划初始化完成", "BosUserF7AndInitFinishPlugin_9", "hrmp-hric-formplugin",
                    new Object[0]));
        } else {
            jobInfo.setName(ResManager.loadKDString("任务初始化完成", "BosUserF7AndInitFinishPlugin_10", "hrmp-hric-formplugin",
                    new Object[0]));
        }
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(InitTaskFinishTask.class.getName());
        jobInfo.setParams(initCustomParams());

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        if (HRStringUtils.equals(this.opType, "plan")) {
            jobFormInfo.setCaption(ResManager.loadKDString("计划初始化完成", "BosUserF7AndInitFinishPlugin_9", "hrmp-hric-formplugin",
                    new Object[0]));
        } else {
            jobFormInfo.setCaption(ResManager.loadKDString("任务初始化完成", "BosUserF7AndInitFinishPlugin_10",
                    "hrmp-hric-formplugin", new Object[0]));
        }
        // The job may keep running in the background but cannot be stopped from the UI; clicks on
        // its entry are handled by InitTaskFinishTaskClick.
        jobFormInfo.setCanBackground(true);// 后台运行
        jobFormInfo.setCanStop(false);// 不可中止
        jobFormInfo.setClickClassName(InitTaskFinishTaskClick.class.getName());
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(getView().getParentView().getPageId());
        return jobFormInfo;
    }

    /**
     * 在页面上弹出校验不通过的提示信息
     */
    protected void addAction(String detail, MessageTypes type, ConfirmCallBackListener callBack, AbstractFormView view) {
        // Sends a showMessage client action with a fixed title, the given detail and a message
        // type. When a callback listener is given, it is serialized into the page cache under
        // "ConfirmCallBackListener." plus its callback id, and that id is sent, so the listener
        // can be found again when the user responds.
        Map<String, Object> jo = new HashMap<>();
        if (callBack != null) {
            jo.put("id", callBack.getCallBackId());
            IPageCache cache = (IPageCache) view.getService(IPageCache.class);
            cache.put(CONFIRM_CALLBACK_LISTENER + "." + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
        }
        jo.put(MSG, ResManager.loadKDString("选中数据不符合规则", "BosUserF7AndInitFinishPlugin_12", "hrmp-hric-formplugin",
                new Object[0]));
        if (detail != null) {
            jo.put(DETAIL, detail);
        }
        // A null type sends the MessageTypes.Default constant itself; otherwise the type's integer
        // value is sent.
        jo.put(MESSAGE_TYPE, type == null ? MessageTypes.Default : Integer.valueOf(type.getValue()));
        view.getClientProxy().addAction(SHOW_MESSAGE, jo);
    }

}
