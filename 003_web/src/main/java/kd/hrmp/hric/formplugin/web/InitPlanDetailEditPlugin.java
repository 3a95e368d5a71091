/*
 * Backs the detail page of an initialization plan, identified by the "id" custom parameter that
 * getPkId reads as either a String or a Long. Before binding, it checks the data rule for that id
 * and closes the page when the check fails. After binding, it reloads the plan, takes a mutex on
 * it and fills the page: header labels, an embedded sub-plan tree list, an embedded task list and,
 * for plans without a parent, a service-log entry table. The mutex result is passed to both
 * embedded lists. The "refresh" operation repaints the header, and "toplantemplate" opens a modal
 * form that saves the plan as a template. The page cache holds the config mode and the page ids of
 * both embedded lists.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.InitServiceLongServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.common.ColorEnum;
import kd.hrmp.hric.common.constants.msg.PlanMsgEnum;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.DateUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 初始化计划明细编辑插件
 */
public class InitPlanDetailEditPlugin extends HRDataBaseEdit {

    /**
     * Used only by showPlanTemplate, to refuse saving as a template while any plan under the same
     * structure number is still unconfigured.
     */
    private IInitPlanEntityService iInitPlanEntityService = ServiceFactory.getService(IInitPlanEntityService.class);

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The label must be registered here, or its clicks never reach click() and the integration
        // menu cannot open.
        Label integrationLabel = getView().getControl("deployintegration");
        integrationLabel.addClickListener(this);

    }


    /**
     * 数据绑定前事件
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The check runs for the plan id before any data is shown; when it fails, the user sees a
        // message, true is returned to the parent and this page closes.
        boolean checkControlScope = InitPermHelper.checkDataRule(getPkId(), false, null);
        //实施计划如果无权限直接关闭界面
        if (!checkControlScope) {
            getView().showMessage(ResManager.loadKDString("无当前菜单权限。", "InitPlanDetailEditPlugin_0", "hrmp-hric-formplugin", new Object[0]));
            getView().returnDataToParent(true);
            getView().close();
            IFormView formView = getView().getParentView();
            // Only a list parent ("bos_list") is refreshed; any other parent just sees this page
            // close.
            if (!HRStringUtils.equals(formView.getEntityId(), "bos_list")) {
                return;
            }
            // The parent's refresh is queued on the parent view, and sendFormAction pushes that
            // view's pending actions from this request, so the list drops a row the user cannot
            // open.
            formView.invokeOperation("refresh");
            getView().sendFormAction(formView);
            return;
        }

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        long pkId = getPkId();
        // The plan is loaded fresh from the service by id rather than taken from the bound model,
        // so every panel reflects stored data.
        DynamicObject plan = InitPlanServiceHelper.getPlansById(pkId);

        StringBuilder errMsg = new StringBuilder();
        // Tries to lock this plan's id on entity "hric_initplandetail" for operation "refresh"; on
        // failure it returns false and writes the reason into errMsg, which is shown after the
        // panels are built.
        boolean mutex = MutexHelper.require(getView(), "hric_initplandetail", pkId, "refresh", true, errMsg);

        // setPanel runs first because it writes structnumber into the model and decides which
        // panels are visible; the task panel is filled afterwards either way.
        this.setPanel(plan, mutex);
        this.setImplItemInfoPanel(plan, mutex);
        if (!mutex) {
            getView().showErrorNotification(errMsg.toString());
        }
        //存放配置方式在缓存中
        getView().getPageCache().put("configmode", plan.getString("configmode"));
    }


    /**
     * 操作事件后回调
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        long pkId = getPkId();
        // The plan is reloaded after every operation so the header shows stored values; a plan
        // that no longer exists leaves the page unchanged.
        DynamicObject plan = InitPlanServiceHelper.getPlansById(pkId);
        if (plan == null) {
            return;
        }
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "refresh":
                // Only the header labels are rebuilt here; the embedded lists and the log table
                // keep their current content.
                this.setBaseInfo(plan);
                getView().updateView();
                break;
            case "toplantemplate":
                // Template saving is started only after the "toplantemplate" operation has run.
                this.showPlanTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * 保存为模板
     */
    private void showPlanTemplate() {
        // 当前计划
        QFilter planStatusQFilter = new QFilter("id", "=", this.getPkId());
        planStatusQFilter.and(new QFilter("planstatus", "=", "A"));
        // structnumber is read from the model, where setPanel put it, and the thrown
        // KDHricException stops the form from opening and shows its message.
        if (iInitPlanEntityService.isExistUnConfig(this.getModel().getDataEntity().getString("structnumber"))) {
            throw new KDHricException(ResManager.loadKDString("当前总计划还未配置完成还不能保存为模板", "InitPlanDetailEditPlugin_2", "hrmp-hric-formplugin", new Object[0]));
        }
        // Opens "hric_ptplbase_to" as a modal form, passing the structure number; on close,
        // control comes back through closedCallBack with action id "planTemplateCallback".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hric_ptplbase_to");
        showParameter.setCaption(ResManager.loadKDString("保存为模板", "InitPlanDetailEditPlugin_1", "hrmp-hric-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setAppId("hric");
        showParameter.setCloseCallBack(new CloseCallBack(this, "planTemplateCallback"));
        showParameter.setCustomParam("structnumber", this.getModel().getValue("structnumber"));
        this.getView().showForm(showParameter);
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // No case of its own: every close, including the template form's, is left to the base
        // class.
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 设置子计划信息
     *
     * @param plan
     */
    private void setSubPlanInfoPanel(DynamicObject plan, boolean mutex) {
        // Embeds the "hric_innertreelist" tree list of "hric_initplan" bills into container
        // "sublistinfo", passing the plan id, structure number and mutex flag as custom
        // parameters.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("sublistinfo");
        listShowParameter.setFormId("hric_innertreelist");
        listShowParameter.setBillFormId("hric_initplan");
        listShowParameter.setCustomParam("id", plan.getLong("id"));
        listShowParameter.setCustomParam("structnumber", plan.getString("structnumber"));
        listShowParameter.setCustomParam("mutex", mutex);
        listShowParameter.setHasRight(true);
        // The embedded page id is cached under the bill form id, so it can be found from this page
        // later.
        getView().getPageCache().put("hric_initplan", listShowParameter.getPageId());
        getView().showForm(listShowParameter);
    }

    /**
     * 实施事项面板信息
     *
     * @param plan
     */
    private void setImplItemInfoPanel(DynamicObject plan, boolean mutex) {
        // 获取当前计划及其所有子计划
        DynamicObjectCollection plans = getAllSubPlan(plan);
        // 获取所有计划对应的实施任务
        DynamicObjectCollection tasks = getTaskByPlans(plans);

        // Embeds the "hric_innerlist" list of "hric_initpretask" bills into container
        // "implitemlistinfo"; it is shown for every config mode.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("implitemlistinfo");
        listShowParameter.setFormId("hric_innerlist");
        listShowParameter.setBillFormId("hric_initpretask");
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("configmode", plan.getString("configmode"));
        customParam.put("planstatus", plan.getString("planstatus"));
        customParam.put("id", plan.getLong("id"));
        // Passes the ids of the tasks of this plan and of every plan sharing its structure number,
        // collected by getAllSubPlan and getTaskByPlans.
        customParam.put("hric_inittask", tasks.stream().map(it -> it.get("id")).collect(Collectors.toList()));
        customParam.put("structnumber", plan.getString("structnumber"));
        customParam.put("mutex", mutex);
        listShowParameter.setCustomParams(customParam);
        // Like the sub-plan list, its page id is cached under its bill form id.
        getView().getPageCache().put("hric_initpretask", listShowParameter.getPageId());
        getView().showForm(listShowParameter);
    }

    /**
     * 初始化结束服务日志面板信息
     *
     * @param plan
     */
    private void setInitServiceLogPanel(DynamicObject plan) {
        // Loads the initialization service logs of this plan only, not of its sub-plans.
        DynamicObject[] serviceLogs = InitServiceLongServiceHelper.getServiceLogByPlanId(plan.getLong("id"));

        TableValueSetter vs = new TableValueSetter();
        vs.addField("operationdate");
        vs.addField("operationperson");
        vs.addField("operationtype");
        vs.addField("operationobj");
        // Sorts the logs newest first by operation date, so the latest action is the first row.
        List<DynamicObject> serviceLogList = Arrays.stream(serviceLogs).sorted(Comparator.comparing(dyn -> dyn.getDate("operationdate"), Comparator.reverseOrder())).collect(Collectors.toList());
        for (DynamicObject serviceLog : serviceLogList) {
            // The stored combo value is turned into its display text through the entity's combo
            // property definition.
            String type = ((ComboProp) serviceLog.getDynamicObjectType().getProperty("operationtype"))
                    .getItemByName(serviceLog.getString("operationtype"));
            // Values must follow the addField order: formatted date, operator name, type text,
            // then the big-text operation object.
            vs.addRow(new Object[]{DateUtils.date2OnlyString(serviceLog.getDate("operationdate")),
                    serviceLog.getDynamicObject("operationperson").getString("name"),
                    type,
                    HricDynamicObjectUtils.getBigText(serviceLog, "operationobj")});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        // Each deletion at index 0 shifts the next row up, so rowCount deletions empty the entry;
        // with 3 rows, index 0 is deleted three times.
        for (int i = 0; i < rowCount; i++) {
            model.deleteEntryRow("entryentity", 0);
        }
        // The rows are created in one batch inside the model's init mode, and updateView then
        // sends only the entry to the client.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 创建新数据后事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new-data event for this page still refers to an existing plan by id, so only the
        // header is filled; a missing plan leaves the labels untouched.
        long pkId = getPkId();
        DynamicObject plan = InitPlanServiceHelper.getPlansById(pkId);
        if (plan == null) {
            return;
        }
        this.setBaseInfo(plan);
    }

    /**
     * 顶部基本信息
     *
     * @param plan
     */
    private void setBaseInfo(DynamicObject plan) {
        // A plan with no parent is shown as a master plan without a parent label; a plan with a
        // parent gets the sub-plan prefix, its parent's name ("-" when that is null) and no
        // save-as-template button.
        DynamicObject parent = plan.getDynamicObject("parent");
        String planName = (String) plan.getLocaleString("name").getDefaultItem();
        if (parent == null) {
            // 总计划
            getView().setVisible(Boolean.FALSE, "parentlab");
            // The prefix from PlanMsgEnum is a format pattern into which the plan's
            // default-language name is inserted, with Locale.ROOT so the formatting does not
            // depend on the server locale.
            getView().<Label>getControl("name").setText(String.format(Locale.ROOT, PlanMsgEnum.MASTER_PLAN_PREFIX.get(), planName));
        } else {
            // 子计划
            getView().setVisible(Boolean.FALSE, "toplantemplate");
            getView().<Label>getControl("name").setText(String.format(Locale.ROOT, PlanMsgEnum.SON_PLAN_PREFIX.get(), planName));
            getView().<Label>getControl("parent").setText((String) Optional.ofNullable(parent.getLocaleString("name").getDefaultItem()).orElse("-"));
        }
        getView().<Label>getControl("number").setText(plan.getString("number"));
        getView().<Label>getControl("group").setText(getMulBasedataFieldName(plan, "group"));
        getView().<Label>getControl("bizsubarea").setText(getMulBasedataFieldName(plan, "bizsubarea"));
        getView().<Label>getControl("industrytype").setText(getBasedataFieldName(plan, "industrytype"));
        // An empty or null data range is shown as "-".
        String dataRange = (String) plan.getLocaleString("datarange").getDefaultItem();
        getView().<Label>getControl("datarange").setText(HRStringUtils.isEmpty(dataRange) ? "-" : dataRange);
        DynamicObject sourceSystem = plan.getDynamicObject("sourcesystem");
        // Without a source system, its label and the integration link are both hidden, so click()
        // can't open the menu for such plans.
        if (sourceSystem == null) {
            getView().setVisible(Boolean.FALSE, "sourcesystemlab", "deployintegration");
        } else {
            getView().<Label>getControl("sourcesystem").setText(getBasedataFieldName(plan, "sourcesystem"));
        }
        getView().<Label>getControl("planperson").setText(getBasedataFieldName(plan, "planperson"));
        getView().<Label>getControl("startdate").setText(DateUtils.date2ShortStr(plan.getDate("startdate")));
        getView().<Label>getControl("enddate").setText(DateUtils.date2ShortStr(plan.getDate("enddate")));
        getView().<Label>getControl("actualenddate").setText(DateUtils.date2ShortStr(plan.getDate("actualenddate")));
        getView().<Label>getControl("planstatus").setText(((ComboProp) plan.getDynamicObjectType()
                .getProperty("planstatus")).getItemByName(plan.getString("planstatus")));
        // The status label's font colour ("fc") comes from ColorEnum for the stored status code
        // and is applied through a control metadata update.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("fc", ColorEnum.getColorByStatus(plan.getString("planstatus")));
        getView().updateControlMetadata("planstatus", paramMap);
    }

    /**
     * 获取基础资料字段名称
     *
     * @param plan
     * @param lableTag
     * @return
     */
    private String getBasedataFieldName(DynamicObject plan, String lableTag) {
        // Gives "-" when the reference is empty or has no localized name; otherwise it returns the
        // name's default item.
        String fieldName = "-";
        DynamicObject dyc = plan.getDynamicObject(lableTag);
        if (dyc != null) {
            ILocaleString localeString = dyc.getLocaleString("name");
            if (localeString != null) {
                fieldName = (String) localeString.getDefaultItem();
            }
        }
        return fieldName;
    }

    /**
     * 获取多选基础资料字段值
     *
     * @param plan
     * @param lableTag
     * @return
     */
    private String getMulBasedataFieldName(DynamicObject plan, String lableTag) {
        String fieldName = "-";
        DynamicObjectCollection dys = plan.getDynamicObjectCollection(lableTag);
        // Each row of a multi-select basedata field holds its target under "fbasedataid"; empty
        // targets are skipped and names are joined with commas, so groups "A" and "B" give "A,B"
        // and no names give "-".
        String nameStr = dys.stream().map(dyc -> dyc.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(dyc -> (String) dyc.getLocaleString("name").getDefaultItem())
                .collect(Collectors.joining(","));
        if (HRStringUtils.isNotEmpty(nameStr)) {
            return nameStr;
        }
        return fieldName;
    }

    /**
     * 设置面板
     *
     * @param plan
     */
    private void setPanel(DynamicObject plan, boolean mutex) {
        String configMode = plan.getString("configmode");
        // structnumber is stored in the model because showPlanTemplate later reads it from there,
        // not from the plan.
        getModel().setValue("structnumber", plan.getString("structnumber"));
        // 配置方式
        getView().<Label>getControl("confway").setText(((ComboProp) plan.getDynamicObjectType()
                .getProperty("configmode")).getItemByName(configMode));
        // Only config mode "A" builds and shows the sub-plan list; every other mode hides its
        // panel, while the task panel is always shown.
        if (HRStringUtils.equals(configMode, "A")) {
            this.setSubPlanInfoPanel(plan, mutex);
            this.panelShow(Boolean.TRUE, Boolean.TRUE, plan);
        } else {
            this.panelShow(Boolean.FALSE, Boolean.TRUE, plan);
        }
    }

    /**
     * 是否存在上级计划
     *
     * @param plan
     * @return
     */
    private boolean isParentPlan(DynamicObject plan) {
        // True when the plan has a parent, i.e. it is a sub-plan.
        return null != plan.getDynamicObject("parent");
    }

    /**
     * 面板展示(配置方式)
     *
     * @param sub
     * @param impl
     * @param plan
     */
    private void panelShow(Boolean sub, Boolean impl, DynamicObject plan) {
        getView().setVisible(sub, "subplaninfopanel");
        getView().setVisible(impl, "impliteminfopanel");
        // The service-log panel is visible, and its table filled, only for plans without a parent.
        getView().setVisible(!isParentPlan(plan), "initfinishservicelogpanel");
        if (!isParentPlan(plan)) {
            this.setInitServiceLogPanel(plan);
        }
    }

    /**
     * 获取当前计划下所有的子计划(含自身)
     *
     * @param plan
     * @return
     */
    private DynamicObjectCollection getAllSubPlan(DynamicObject plan) {
        // The plan itself comes first, followed by every plan the service returns for its
        // structure number.
        DynamicObjectCollection resultPlanList = new DynamicObjectCollection();
        resultPlanList.add(plan);
        DynamicObject[] subPlanList = InitPlanServiceHelper.getInitPlansByStructNumber(plan.getString("structnumber"));
        for (DynamicObject dyn : subPlanList) {
            resultPlanList.add(dyn);
        }
        return resultPlanList;
    }

    /**
     * 获取计划关联任务
     *
     * @param plans
     * @return
     */
    private DynamicObjectCollection getTaskByPlans(DynamicObjectCollection plans) {
        DynamicObjectCollection resultTaskList = new DynamicObjectCollection();
        // An empty input returns an empty collection without a query; from setImplItemInfoPanel
        // the input always holds at least the plan itself.
        if (CollectionUtils.isEmpty(plans)) {
            return resultTaskList;
        }
        DynamicObject[] result = InitTaskServiceHelper.getInitTaskByPlanList(plans.stream().map(it -> it.getLong("id")).collect(Collectors.toList()));
        for (DynamicObject task : result) {
            resultTaskList.add(task);
        }
        return resultTaskList;
    }

    private long getPkId() {
        // The id may arrive as a String, which is parsed, as in "42" giving 42, or as a boxed
        // number, which is cast and unboxed; it is read on each call, not cached.
        return getView().getFormShowParameter().getCustomParam("id") instanceof String ? Long.parseLong((String) getView().getFormShowParameter().getCustomParam("id")) : (long) getView().getFormShowParameter().getCustomParam("id");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String controlKey = "";
        Object source = e.getSource();
        // Events from non-Control sources leave the key empty, so they never match below.
        if (source instanceof Control) {
            controlKey = ((Control) source).getKey();
        }
        // A click on the integration link opens a fixed menu through OpenPageUtils, using the two
        // constant identifiers passed in.
        if (HRStringUtils.equals("deployintegration", controlKey)) {
            // 打开集成部署菜单
            OpenPageUtils.openMenu(this.getView(), "1307812164626595840", "TV3/VDJ86RC", null);
        }
    }
}
