/*
 * Drives a business-area statistics tab: the user picks business areas and sub-areas, or the
 * button fills them from the app scope, and each change to the sub-area selection recomputes
 * counters, labels and charts. propertyChanged is the hub: a non-empty sub-area selection runs
 * setDataLabel, an empty one runs resetBizAreaShow, and emptying the areas clears the sub-areas.
 * beforeF7Select limits the sub-area picker to the chosen areas and registers a close callback on
 * the area picker. closedCallBack then clears the sub-areas before writing the new areas, so
 * sub-areas from the old areas are not kept.
 */
package kd.hrmp.hric.formplugin.web;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.BizSubAreaServiceHelper;
import kd.hrmp.hric.bussiness.service.ImplItemListDaoHelper;
import kd.hrmp.hric.bussiness.service.InitDataStatisticsServiceHelper;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.common.ColorEnum;
import kd.hrmp.hric.common.util.ConvertUtils;

public class AppHomeBizAreaTabPlugin extends ChartCommonEditPlugin implements BeforeF7SelectListener {

    /**
     * Maps the isinitlog values "A" and "B" to the no-record and has-record labels, which become
     * the legend of the initialization coverage pie in setDataLabel.
     */
    private Map<String, String> INITLONG_MAP = new HashMap<String, String>() {
        {
            put("A", ResManager.loadKDString("无初始化记录", "AppHomeBizAreaTabPlugin_2", "hrmp-hric-formplugin", new Object[0]));
            put("B", ResManager.loadKDString("有初始化记录", "AppHomeBizAreaTabPlugin_3", "hrmp-hric-formplugin", new Object[0]));
        }
    };

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnbizarea");
        BasedataEdit bizAreaEdit = this.getView().getControl("bizarea");
        bizAreaEdit.addBeforeF7SelectListener(this);
        BasedataEdit bizSubAreaEdit = this.getView().getControl("bizsubarea");
        bizSubAreaEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Tab tab = this.getView().getControl("tabap1");
        String key = ((Control) evt.getSource()).getKey();
        // Auto-fill happens only when no sub-area is selected and the current tab is not
        // tabbizarea, so a user's existing selection is never overwritten.
        if (HRStringUtils.equals(key, "btnbizarea") && CollectionUtils.isEmpty((DynamicObjectCollection) this.getModel().getValue("bizsubarea")) && !HRStringUtils.equals(tab.getCurrentTab(), "tabbizarea")) {
            this.setBizSubAreaIds();
        }
    }

    private void setBizSubAreaIds() {
        // Every sub-area in the app scope is selected, and its parent groups become the selected
        // areas.
        DynamicObject[] bizSubAreas = BizSubAreaServiceHelper.getAppScope();
        List<Long> bizSubAreaIdList = Arrays.stream(bizSubAreas).map(it -> it.getLong("id")).collect(Collectors.toList());
        // Sub-areas without a group add no area, and distinct() keeps an area shared by several
        // sub-areas to one entry, e.g. sub-areas in groups 7, 7 and 9 give areas [7, 9].
        List<Long> bizAreaIdList = Arrays.stream(bizSubAreas).filter(it -> null != it.getDynamicObject("group")).map(it -> it.getDynamicObject("group").getLong("id")).distinct().collect(Collectors.toList());

        this.getModel().setValue("bizsubarea", bizSubAreaIdList.toArray());
        this.getModel().setValue("bizarea", bizAreaIdList.toArray());
    }

    /**
     * 设置总计数字
     * @param idSet
     */
    private void setDataLabel(Set<Long> idSet) {
        // Only implementation items with enable "1" or "0" are counted, so any other value adds to
        // neither label.
        DynamicObject[] implDynArray = ImplItemListDaoHelper.getAvailableAndDisableImplByBizSubArea(idSet);
        long availableCount = Arrays.asList(implDynArray).stream().filter(it -> HRStringUtils.equals(it.getString("enable"), "1")).count();
        long disableCount = Arrays.asList(implDynArray).stream().filter(it -> HRStringUtils.equals(it.getString("enable"), "0")).count();
        ((Label) this.getView().getControl("enableimpl")).setText(ConvertUtils.toString(availableCount));
        ((Label) this.getView().getControl("disableimpl")).setText(ConvertUtils.toString(disableCount));

        // The plan service takes the ids as one comma-joined string, e.g. {11, 12} becomes
        // "11,12".
        DynamicObject[] plans = InitPlanServiceHelper.getPlanByBizArea(Joiner.on(",").join(idSet));
        Date nowDate = new Date();
        // A plan counts as overdue only when its status is "B", it has an end date, and now is on
        // or after that date.
        long beyondCount = Arrays.stream(plans).filter(it -> HRStringUtils.equals(it.getString("planstatus"), "B") && null != it.getDate("enddate") && nowDate.compareTo(it.getDate("enddate")) >= 0).count();
        ((Label) this.getView().getControl("beyondplan")).setText(ConvertUtils.toString(beyondCount));
        ((Label) this.getView().getControl("bizpiecharlabel1")).setText(String.format(Locale.ROOT, ResManager.loadKDString("关联计划共%1$s个", "AppHomeBizAreaTabPlugin_0", "hrmp-hric-formplugin",
                new Object[0]), Arrays.stream(plans).filter(it -> !HRStringUtils.equals(it.getString("planstatus"), "E")).count()));

        // Tasks are fetched for the ids of all implementation items found above, so an empty item
        // array gives an empty id list.
        DynamicObject[] tasks = InitTaskServiceHelper.getTaskCountByImplItems(Arrays.asList(implDynArray).stream().map(it -> it.getLong("id")).collect(Collectors.toList()));
        // Tasks with a null parent are top-level. The task total and the task pie use only these,
        // while the cost chart gets all tasks.
        List<DynamicObject> parentTaskList = Arrays.asList(tasks).stream().filter(it -> it.get("parent") == null).collect(Collectors.toList());
        // The to-do count is top-level tasks whose status is not "C".
        long taskCount = Arrays.asList(tasks).stream().filter(it -> !HRStringUtils.equals(it.getString("taskstatus"), "C") && (it.get("parent") == null)).count();
        ((Label) this.getView().getControl("todotask")).setText(ConvertUtils.toString(taskCount));
        ((Label) this.getView().getControl("bizpiecharlabel2")).setText(String.format(Locale.ROOT, ResManager.loadKDString("关联任务共%1$s个", "AppHomeBizAreaTabPlugin_1", "hrmp-hric-formplugin",
                new Object[0]), parentTaskList.size()));

        // With no plans, the pie gets an empty ItemValue array instead of series data, keeping its
        // title.
        if (!HRArrayUtils.isEmpty(plans)) {
            this.setPieCHart("bizpiechar1", ResManager.loadKDString("关联计划统计", "AppHomeBizAreaTabPlugin_4", "hrmp-hric-formplugin",
                    new Object[0]), getSeriesData(plans, PLAN_STATUS_MAP, "planstatus"));
        } else {
            this.setPieCHart("bizpiechar1", ResManager.loadKDString("关联计划统计", "AppHomeBizAreaTabPlugin_4", "hrmp-hric-formplugin",
                    new Object[0]), new ItemValue[0]);
        }
        // The emptiness check is on all tasks, but the series is built from top-level tasks only.
        if (!HRArrayUtils.isEmpty(tasks)) {
            this.setPieCHart("bizpiechar2", ResManager.loadKDString("关联任务统计", "AppHomeBizAreaTabPlugin_7", "hrmp-hric-formplugin",
                    new Object[0]), getSeriesData(parentTaskList.toArray(new DynamicObject[0]), TASK_STATUS_MAP, "taskstatus"));
        } else {
            this.setPieCHart("bizpiechar2", ResManager.loadKDString("关联任务统计", "AppHomeBizAreaTabPlugin_7", "hrmp-hric-formplugin",
                    new Object[0]), new ItemValue[0]);
        }
        if (!HRArrayUtils.isEmpty(implDynArray)) {
            // The coverage pie items also feed getImplItemData, which turns them into the
            // percentage shown in bizpiecharlabel3.
            ItemValue[] item = getSeriesData(implDynArray, INITLONG_MAP, "isinitlog");
            this.setPieCHart("bizpiechar3", ResManager.loadKDString("初始化覆盖率", "AppHomeBizAreaTabPlugin_6", "hrmp-hric-formplugin",
                    new Object[0]), item);
            ((Label) this.getView().getControl("bizpiecharlabel3")).setText(String.format(Locale.ROOT, ResManager.loadKDString("初始化覆盖率%1$s", "AppHomeBizAreaTabPlugin_5", "hrmp-hric-formplugin",
                    new Object[0]), getImplItemData(item)));
        } else {
            this.setPieCHart("bizpiechar3", ResManager.loadKDString("初始化覆盖率", "AppHomeBizAreaTabPlugin_6", "hrmp-hric-formplugin",
                    new Object[0]), new ItemValue[0]);
            ((Label) this.getView().getControl("bizpiecharlabel3")).setText(String.format(Locale.ROOT, ResManager.loadKDString("初始化覆盖率%1$s", "AppHomeBizAreaTabPlugin_5", "hrmp-hric-formplugin",
                    new Object[0]), "0.00%"));
        }
        // Chart values are set first, then entitycustomchart and flexpanelap31 are refreshed so
        // the view shows them.
        setCustomChartForTaskCost(tasks);
        this.getView().updateView("entitycustomchart");
        this.getView().updateView("flexpanelap31");

    }



    private void setCustomChartForTaskCost(DynamicObject[] tasks) {
        // Cost rows are fetched for every task id, subtasks included. Rows without entityobjscope
        // are skipped, and the rest are merged per entity number, with LinkedHashMap keeping
        // first-seen order for the chart.
        DynamicObject[] taskCosts = InitDataStatisticsServiceHelper.getByTaskIds(Arrays.stream(tasks).map(it -> it.getLong("id")).collect(Collectors.toList()));
        Map<String, Map<String, Object>> entityMap = new LinkedHashMap<>();
        Arrays.asList(taskCosts).stream().filter(it -> null != it.getDynamicObject("entityobjscope")).forEach(it -> {
            if (entityMap.containsKey(it.getDynamicObject("entityobjscope").getString("number"))) {
                Map<String, Object> data = entityMap.get(it.getDynamicObject("entityobjscope").getString("number"));
                data.put("amount", (Long) data.get("amount") + it.getLong("amount"));
                // Dividing by ONE at scale 2 with HALF_UP only rounds the running sum to two
                // decimals, e.g. 1.234 + 0.5 gives 1.73.
                data.put("businesschecktime", it.getBigDecimal("businesschecktime").add((BigDecimal) data.get("businesschecktime")).divide(BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP));
                data.put("synchronizedatatime", it.getBigDecimal("synchronizedatatime").add((BigDecimal) data.get("synchronizedatatime")).divide(BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP));
                // amount, businesschecktime and synchronizedatatime are updated above before this
                // line, so the ratio uses the totals: (sync + check) / amount at four decimals,
                // times 10000. E.g. 1.50 + 0.50 over 400 gives 0.0050, so 50.0000. A zero amount
                // gives 0 rather than a division error.
                data.put("unitdatatime", ((long) data.get("amount")) == 0 ? new BigDecimal(0) : ((BigDecimal) data.get("synchronizedatatime")).add((BigDecimal) data.get("businesschecktime")).divide(new BigDecimal(((long) data.get("amount"))), 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(10000)));
            } else {
                Map<String, Object> data = new HashMap<>();
                data.put("amount", it.getLong("amount"));
                data.put("businesschecktime", it.getBigDecimal("businesschecktime").divide(BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP));
                data.put("synchronizedatatime", it.getBigDecimal("synchronizedatatime").divide(BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP));
                // Same formula for the first row of an entity, e.g. sync 3, check 1, amount 2000
                // gives 0.0020, so 20.0000.
                data.put("unitdatatime", it.getLong("amount") == 0 ? new BigDecimal(0) : it.getBigDecimal("synchronizedatatime").add(it.getBigDecimal("businesschecktime")).divide(new BigDecimal((it.getLong("amount"))), 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(10000)));
                data.put("name", it.getDynamicObject("entityobjscope").getString("name"));
                entityMap.put(it.getDynamicObject("entityobjscope").getString("number"), data);
            }
        });
        // Hands the merged per-entity map to the chart overload that takes a control key.
        this.setCustomChartForTaskCost("entitycustomchart", entityMap);
    }

    private String getImplItemData(ItemValue[] item) {
        // The initialized count is the value of the item colored ColorEnum.IN_EXECUTION, and the
        // not-initialized count is the value of the item colored TO_BE_CONFIGURED.
        long initCount = ConvertUtils.toLong(Arrays.asList(item).stream().filter(it -> HRStringUtils.equals(it.getColor(), ColorEnum.IN_EXECUTION.getColor())).findFirst().get().getValue());
        long noInitCount = ConvertUtils.toLong(Arrays.asList(item).stream().filter(it -> HRStringUtils.equals(it.getColor(), ColorEnum.TO_BE_CONFIGURED.getColor())).findFirst().get().getValue());
        DecimalFormat format = new DecimalFormat("0.00%");
        // A zero total returns "0.00%" directly, avoiding a division by zero.
        if (initCount + noInitCount == 0) return "0.00%";
        // The ratio is kept to four decimals, then "0.00%" scales it by 100, e.g. 3 initialized of
        // 4 gives 0.7500 and "75.00%".
        return format.format(new BigDecimal(initCount).divide(new BigDecimal(initCount + noInitCount), 4, BigDecimal.ROUND_HALF_UP));

    }

    /**
     *  F7回调动态修改
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // A null event or property yields null, which matches neither branch, so the picker opens
        // unchanged.
        String sourceName = Optional.ofNullable(evt).map(BeforeF7SelectEvent::getProperty).map(IMetadata::getName).orElse(null);
        if(HRStringUtils.equals(sourceName,"bizsubarea")){
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection dyc = (DynamicObjectCollection) getModel().getValue("bizarea");
            final HashSet<Long> ids = new HashSet<>();
            // Each row of the multi-select value holds the selected area object at index 1, and
            // its id is collected.
            dyc.stream().map(gro -> gro.get(1))
                    .map(gro -> (DynamicObject) gro)
                    .forEach(gro -> ids.add((Long) gro.get("id")));
            // The sub-area list is filtered to rows whose group is one of the currently selected
            // areas.
            showParameter.getListFilterParameter().setFilter(new QFilter("group", "in", ids));
        } else if (HRStringUtils.equals(sourceName,"bizarea")){
            final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The action id "bizarea" lets closedCallBack tell this picker's return apart from
            // others.
            showParameter.setCloseCallBack(new CloseCallBack(this, "bizarea"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "bizarea")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                // Sub-areas are cleared before the new areas are written, so none from the
                // previous areas stay selected.
                this.getModel().setValue("bizsubarea",null);
                // The selected rows' primary keys become the new multi-select value of bizarea.
                this.getModel().setValue("bizarea",returnData.stream().map(it->it.getPrimaryKeyValue()).collect(Collectors.toList()).toArray());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Defaulting to "" rather than null keeps the string switch from throwing
        // NullPointerException and sends unknown changes to default.
        String changeFieldName = Optional.ofNullable(e).map(PropertyChangedArgs::getProperty).map(IMetadata::getName).orElseGet(()->"");
        switch (changeFieldName){
            case "bizsubarea":
                DynamicObjectCollection dyc = (DynamicObjectCollection) getModel().getValue("bizsubarea");
                HashSet<Long> ids = new HashSet<>();
                // A non-empty selection recomputes everything from the selected sub-area ids, and
                // an empty one zeroes the labels instead.
                if(!CollectionUtils.isEmpty(dyc)){
                    dyc.stream().map(gro -> gro.get(1))
                            .map(gro -> (DynamicObject) gro)
                            .forEach(gro -> ids.add((Long) gro.get("id")));
                    setDataLabel(ids);
                }else{
                    resetBizAreaShow();
                }
                break;
            case "bizarea":
                DynamicObjectCollection bizSubList = (DynamicObjectCollection) getModel().getValue("bizarea");
                // Once every area is removed, the sub-areas are cleared too, which sends an empty
                // selection through the bizsubarea case.
                if(CollectionUtils.isEmpty(bizSubList)){
                    getModel().setValue("bizsubarea",null);
                }
                break;
            default:break;
        }
    }

    /**
     * Sets the counters and the three chart captions to zero, then refreshes tabbizarea. The pie
     * and cost charts are not given new data here.
     */
    private void resetBizAreaShow() {
        ((Label) this.getView().getControl("enableimpl")).setText("0");
        ((Label) this.getView().getControl("disableimpl")).setText("0");
        ((Label) this.getView().getControl("beyondplan")).setText("0");
        ((Label) this.getView().getControl("todotask")).setText("0");
        ((Label) this.getView().getControl("bizpiecharlabel1")).setText(String.format(Locale.ROOT, ResManager.loadKDString("关联计划共%1$s个", "AppHomeBizAreaTabPlugin_0", "hrmp-hric-formplugin",
                new Object[0]), "0"));
        ((Label) this.getView().getControl("bizpiecharlabel2")).setText(String.format(Locale.ROOT, ResManager.loadKDString("关联任务共%1$s个", "AppHomeBizAreaTabPlugin_1", "hrmp-hric-formplugin",
                new Object[0]), "0"));
        ((Label) this.getView().getControl("bizpiecharlabel3")).setText(String.format(Locale.ROOT, ResManager.loadKDString("初始化覆盖率%1$s", "AppHomeBizAreaTabPlugin_5", "hrmp-hric-formplugin",
                new Object[0]), "0"));
        this.getView().updateView("tabbizarea");
    }

}
