/*
 * Runs the initialization-plan list: it shapes the list query, adjusts buttons for the plan the
 * list was opened from, reassigns plan owners and starts plan-level completion. Reassignment goes
 * from afterDoOperation to showBosUser, then through an optional confirm to a user F7, and on
 * return to updatePersonForPlan. That method saves new owners and notification messages in one
 * transaction. Completion goes from afterDoOperation through inherited checks to a confirmation
 * form. When that form closes with data, closedCallBack reloads the tasks and runs the inherited
 * completion handler under a task lock. The inherited fields initTaskDycs, logStr and opType carry
 * state between these steps.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.AsyncTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.MessageSendServiceHelper;
import kd.hrmp.hric.bussiness.service.RPCServiceHelper;
import kd.hrmp.hric.common.InitMessageInfoBuilder;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;
import kd.hrmp.hric.common.util.QFilterUtils;
import kd.hrmp.hric.formplugin.web.util.InitPlanFormUtils;

import org.apache.commons.lang3.StringUtils;

public class InitPlanListPlugin extends BosUserF7AndInitFinishPlugin {

    /**
     * Summary template filled by the inherited showConfirmMessage with three counts: selected
     * plans, successful assignments and failed assignments.
     */
    private String PLAN_TOP_TIPS = ResManager.loadKDString("共%1$s个计划，分配成功%2$s条，分配失败%3$s条", "InitPlanListPlugin_0",
            "hrmp-hric-formplugin", new Object[] {});

    /**
     * Per-plan failure text used for plans whose status is "C", which updatePersonForPlan refuses
     * to reassign.
     */
    private String PLAN_VERIFY_TIPS = ResManager.loadKDString("%s为已完成，不能再重新分配负责人。", "InitPlanListPlugin_1",
            "hrmp-hric-formplugin", new Object[] {});

    private String MESSAGE_TITLE = ResManager.loadKDString("初始化待办任务通知", "InitPlanListPlugin_2",
            "hrmp-hric-formplugin", new Object[] {});

    private String MESSAGE_TAG = ResManager.loadKDString("重要,必读!", "InitPlanListPlugin_3",
            "hrmp-hric-formplugin", new Object[] {});

    private String MESSAGE_CONTENT_ONE = ResManager.loadKDString("%1$s给您分配了一个计划配置任务%2$s", "InitPlanListPlugin_4",
            "hrmp-hric-formplugin", new Object[] {});

    private String MESSAGE_CONTENT_TWO = ResManager.loadKDString("%1$s给您分配了一个计划%2$s，请跟进计划进度", "InitPlanListPlugin_5",
            "hrmp-hric-formplugin", new Object[] {});

    /**
     * Toolbar keys that setPanel disables together when the "mutex" custom parameter is false.
     */
    private static final List<String> BTN_LIST = Lists.newArrayList("reassignperson", "initfinishbtn");
    
    /**
     * Control key shown only when the list was opened with isShowUsed set.
     */
    private static final String IS_SHOWUSED = "isshowdisabled";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object planId = this.getView().getFormShowParameter().getCustomParams().get("id");
        if (!HRObjectUtils.isEmpty(planId)) {
            // The cast here needs a boxed Long; getPkId also accepts the id as a String.
            DynamicObject plan = InitPlanServiceHelper.getPlansById((long) planId);
            setPanel(plan);
        }
        this.getView().setVisible(((ListShowParameter)this.getView().getFormShowParameter()).isShowUsed(), IS_SHOWUSED);
    }

    private void setPanel(DynamicObject plan) {
        String status = plan.getString("planstatus");
        // Unboxing requires a "mutex" custom parameter whenever "id" is given; a missing value
        // would throw here.
        boolean mutex = (Boolean) this.getView().getFormShowParameter().getCustomParams().get("mutex");
        if (!mutex) {
            this.getView().setEnable(false, BTN_LIST.toArray(new String[0]));
        }
        planShow(status);
        // For a child plan, the completion button is always hidden, and the whole toolbar is
        // hidden unless the status is "B".
        if (null != plan.getDynamicObject("parent")) {
            this.getView().setVisible(Boolean.FALSE, "initfinishbtn");
            if (!HRStringUtils.equals(status, "B")) {
                this.getView().setVisible(Boolean.FALSE, "toolbarap");
            }
        }
    }

    /**
     * Reassignment is offered only while the plan status is "B".
     */
    private void planShow(String status) {
        this.getView().setVisible(HRStringUtils.equals(status, "B"),
            "reassignperson");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (InitPermHelper.hasPermShowTipForParent("4715a0df000000ac", this.getView(), "hric_plantreelist")
            || !InitPermHelper.checkDataRule(this.getPkId(), true, this.getView())) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Both branches act after the platform operation has run; unknown keys are ignored.
        switch (args.getOperateKey()) {
            case "reassignperson":
                showBosUser();
                break;
            case "initfinishbtn":
                // initTaskDycs is refreshed before the checks, which short-circuit: each runs only
                // if the earlier one passed, and the confirmation form opens only when all three
                // pass.
                getInitTasks();
                if (checkPreTaskInitFinishStatusIsCompleted() && checkTaskInitFinishStatusIsCompleted()
                    && checkPlanStatus()) {
                    formShowParameter("plan");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds logStr from the names of the selected plans, each followed by a comma, so plans named
     * A and B give "A,B,".
     */
    private void recordPlanLogStr() {
        List<Long> planIds = getSelectedRows().stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] plans  = InitPlanServiceHelper.getPlanStructNumberByIdList(planIds);
        StringBuilder builder = new StringBuilder();
        Arrays.stream(plans).forEach(plan -> {
            builder.append(plan.getLocaleString("name").getLocaleValue());
            builder.append(",");
        });
        logStr = builder.toString();
    }

    /**
     * If any selected row is the plan this list was opened for, the user must confirm first,
     * because reassigning it may hide it from them. confirmCallBack then opens the same F7.
     * Otherwise the F7 opens at once.
     */
    private void showBosUser() {
        for (ListSelectedRow plan : getSelectedRows()) {
            if (((Long)plan.getPrimaryKeyValue()).longValue() == this.getPkId()) {
                this.getView().showConfirm(ResManager.loadKDString("确定要将当前计划重新分配负责人吗？重新分配负责人后，你将有可能看不到此计划。", 
                    "InitPlanListPlugin_8",
                    "hrmp-hric-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("reassignperson", this));
                return;
            }
        }
        ListShowParameter showParameter = this.showF7Base("reassignperson", "hric_bosuserlayout");
        // Limits the user picker to enabled records.
        showParameter.getListFilterParameter().setFilter(QFilterUtils.getEnableQFilter());
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (HRStringUtils.equals(evt.getCallBackId(), "reassignperson")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                ListShowParameter showParameter = this.showF7Base("reassignperson", "hric_bosuserlayout");
                showParameter.getListFilterParameter().setFilter(QFilterUtils.getEnableQFilter());
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Return data is null when the picker or confirmation form is closed without a selection,
        // so nothing happens then.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "reassignperson")
            && null != closedCallBackEvent.getReturnData()) {
            updatePersonForPlan(closedCallBackEvent);
        } else if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "hric_initfinishopconf")
            && null != closedCallBackEvent.getReturnData()) {
            // Tasks are reloaded so the lock and completion handler work on the task set as it is
            // when the confirmation returns.
            getInitTasks();
            recordPlanLogStr();
            this.opType = "plan";
            InitTaskServiceHelper.setTaskLock(initTaskDycs, HRICErrorEnum.PLAN_OR_TASK_ERROR,
                () -> this.initTaskCompleteHandle());
        }
    }

    /**
     * Collects the sub-plans under the inherited struct numbers and stores their non-executed
     * implementation-item tasks in initTaskDycs.
     */
    private void getInitTasks() {
        DynamicObject[] dys = InitPlanServiceHelper.getSubInitPlansByStructNumbers(getStructNumber());
        List<Long> subPlanIdList = Arrays.stream(dys).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        this.initTaskDycs = InitTaskServiceHelper.getNonExecImplItemTaskByPlanIds(subPlanIdList);
    }

    /**
     * Uses only the first returned user row. A plan in status "C" goes to errRows. A plan already
     * owned by that user counts as success but gets no message. Any other plan gets the new owner
     * and a notification.
     */
    private void updatePersonForPlan(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection rowList = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
        ListSelectedRow userRow = rowList.get(0);
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> planIds = selectedRows.stream().map(it -> (long) it.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] planList = InitPlanServiceHelper.getPlansByIdList(planIds);
        DynamicObjectCollection canChangePlan = new DynamicObjectCollection();
        DynamicObjectCollection errRows = new DynamicObjectCollection();
        List<InitMessageInfo> infoList = new ArrayList<>();
        for (DynamicObject plan : planList) {
            if (!HRStringUtils.equals(plan.getString("planstatus"), "C")) {
                if (null != plan.getDynamicObject("planperson")
                        && plan.getDynamicObject("planperson").getLong("id") == (long)userRow.getPrimaryKeyValue()) {
                    canChangePlan.add(plan);
                } else {
                    plan.set("planperson", (long)userRow.getPrimaryKeyValue());
                    canChangePlan.add(plan);
                    buildInfo(plan, infoList);
                }
            } else {
                errRows.add(plan);
            }
        }
        // The plan update and the message save share one transaction. On any exception both are
        // rolled back, an error is shown, and neither the job nor the summary runs. finally always
        // releases the handle.
        TXHandle required = TX.required();
        try {
            // Saving happens only when at least one plan was eligible; an all-"C" selection writes
            // nothing.
            if (!CollectionUtils.isEmpty(canChangePlan)) {
                InitPlanServiceHelper.updatePlanInfo(planList);
            }
            if (!CollectionUtils.isEmpty(infoList)) {
                MessageSendServiceHelper.saveMessage(infoList);
            }
        } catch (Exception e) {
            LOG.error("[HRIC]UpdatePersonForPlan failed", e);
            required.markRollback();
            this.getView().showErrorNotification(ResManager.loadKDString("重新分配负责人失败，请稍后再试或联系管理员。",
                "InitPlanListPlugin_11",
                "hrmp-hric-formplugin", new Object[] {}));
            return;
        } finally {
            required.close();
        }
        // Runs only after a successful commit, then reports the counts and the per-plan failures
        // for errRows.
        AsyncTaskServiceHelper.startJob();
        showConfirmMessage(PLAN_TOP_TIPS, selectedRows, errRows, PLAN_VERIFY_TIPS);
    }

    /**
     * Builds one message addressed to the plan's new owner, read back from planperson after
     * updatePersonForPlan set it. Status "A" links the message to hric_initplan with the
     * configuration-task text. Every other status links it to hric_initplandetail with the
     * follow-progress text. Both texts are filled with the current user's name and the plan name.
     */
    private void buildInfo(DynamicObject plan, List<InitMessageInfo> infoList) {
        List<Long> receivers = new ArrayList<>();
        receivers.add(plan.getLong("planperson"));
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");
        String entityName = "";
        Long entityId = 0L;
        String content = "";
        if (HRStringUtils.equals(plan.getString("planstatus"), "A")) {
            entityName = "hric_initplan";
            entityId = plan.getLong("id");
            content = String.format(Locale.ROOT, MESSAGE_CONTENT_ONE,
                UserServiceHelper.getCurrentUser("name").getString("name"), plan.getString("name"));
        } else {
            entityName = "hric_initplandetail";
            entityId = plan.getLong("id");
            content = String.format(Locale.ROOT, MESSAGE_CONTENT_TWO,
                UserServiceHelper.getCurrentUser("name").getString("name"), plan.getString("name"));
        }
        InitMessageInfo info = new InitMessageInfoBuilder().buildReceivers(receivers).buildSenderName(currentUser.getString("name"))
                .buildSenderId(currentUser.getLong("id")).buildEntityName(entityName).buildEntityId(entityId).buildContent(content)
                .buildTitle(MESSAGE_TITLE).buildTag(MESSAGE_TAG).build();
        infoList.add(info);
    }

    /**
     * In the name column, the row of the plan this list was opened for is rendered without a
     * hyperlink, so it cannot be opened from itself.
     */
    public void packageData(PackageDataEvent e) {
        if (HRStringUtils.equals("name", ((AbstractColumnDesc)e.getSource()).getKey())) {
            DynamicObject rowData = e.getRowData();
            Object planId = this.getView().getFormShowParameter().getCustomParams().get("id");
            if (!HRObjectUtils.isEmpty(planId) && rowData.getLong("id") == (long)planId) {
                e.getNoLinkKey().add("name");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 去掉状态、是否启用字段的过滤
        for (int index = event.getQFilters().size() - 1; index >= 0; index--) {
            QFilter qFilter = event.getQFilters().get(index);
            if (HRStringUtils.equals(qFilter.getProperty(), "status")
                || HRStringUtils.equals(qFilter.getProperty(), "enable")) {
                event.getQFilters().remove(index);
            }
        }
        // Status "E" plans are excluded in both viewing modes.
        event.getQFilters().add(new QFilter("planstatus", "!=", "E"));
        // 根据查看的方式（是否F7过滤）选择数据
        if (((ListShowParameter) this.getView().getFormShowParameter()).isF7ClickByFilter()) {
            // In F7 mode, an optional "filterplanstatus" parameter excludes one more status.
            if (HRStringUtils
                .isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("filterplanstatus"))) {
                event.getQFilters().add(new QFilter("planstatus", "!=",
                    this.getView().getFormShowParameter().getCustomParam("filterplanstatus")));
            }
            QFilter dataRuleFilter = null;
            // 获取数据规则，获取失败时提示并不返回任何数据
            try {
                dataRuleFilter = RPCServiceHelper.getInitPlanDataRuleQFilter();
            } catch (Exception e) {
                LOG.error("[HRIC] Call RPC IHRCSDataPermissionService-getDataRule", e);
                this.getView().showErrorNotification(ResManager.loadKDString("获取数据规则出错，请稍后再试或联系管理员。", 
                    "InitPlanListPlugin_10",
                    "hrmp-hric-formplugin", new Object[] {}));
                dataRuleFilter = new QFilter("id", "=", 0L);
            }
            // A null data rule adds no restriction.
            if (null != dataRuleFilter) {
                event.getQFilters().add(dataRuleFilter);
            }
            event.setOrderBy("createtime desc");
        } else {
            // Outside F7 mode the list shows the subtree of a struct number: "001" becomes the
            // pattern "001%", matching every plan whose structnumber starts with 001.
            String structNumber = (String)this.getView().getFormShowParameter().getCustomParam("structnumber");
            if (StringUtils.isNotEmpty(structNumber)) {
                event.getQFilters().add(new QFilter("structnumber", "like", structNumber + "%"));
            }
            event.setOrderBy("layer asc, planstatus asc");
        }
        // The platform's data-permission filters are replaced with an empty list, so only the
        // filters built above limit the rows.
        event.setDataPermQFilters(new ArrayList<>(0));
    }

    /**
     * Outside F7 mode, the default hyperlink handling is cancelled and the focused row's plan is
     * opened through InitPlanFormUtils; in F7 mode the default behaviour is kept.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList source = (BillList) args.getHyperLinkClickEvent().getSource();
        FormShowParameter formShowParameter = source.getView().getFormShowParameter();
        boolean f7ClickByFilter = ((ListShowParameter) formShowParameter).isF7ClickByFilter();
        if (!f7ClickByFilter) {
            args.setCancel(true);
            long pkId = (long) source.getFocusRowPkId();
            InitPlanFormUtils.linkInitPlan(this.getView(), pkId);
        }
    }

    /**
     * Returns 0 when no "id" parameter is present. A String id is parsed, so "123" gives 123, and
     * any other value is cast to a boxed Long.
     */
    private long getPkId() {
        Object planId = this.getView().getFormShowParameter().getCustomParams().get("id");
        if (HRObjectUtils.isEmpty(planId)) {
            return 0L;
        }
        return (this.getView().getFormShowParameter().getCustomParam("id") instanceof String)
            ? Long.parseLong(this.getView().getFormShowParameter().getCustomParam("id").toString())
            : (long)this.getView().getFormShowParameter().getCustomParam("id");
    }

}
