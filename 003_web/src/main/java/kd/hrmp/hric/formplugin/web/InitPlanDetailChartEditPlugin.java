/*
 * Fills a plan detail form with up to three pie charts and their summary labels once data is
 * bound. afterBindData finds the plan from the "id" custom parameter. For each chart it either
 * hides the chart's panel or passes the loaded records to an init method. Each init method runs
 * the same steps: getSeriesData from the parent class groups records by a status map, setLabelVal
 * writes a total and a completion rate, setCharStyle styles the chart, and setChartData attaches
 * the series and refreshes the panel. The sub-plan chart uses direct children found by parent id,
 * while the two task charts cover the plan itself plus the plans returned for its structure
 * number.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;

/**
 * 计划详情中index详情表单插件
 */
public class InitPlanDetailChartEditPlugin extends ChartCommonEditPlugin {

    /**
     * Maps data verification task status codes to localized names. This map drives the data
     * verification chart and is also merged into the implementation item map.
     */
    private Map<String, String> DATAVERIFY_STATUS_MAP = new HashMap<String, String>() {
        {
            put("A", ResManager.loadKDString("等待中", "InitPlanDetailChartEditPlugin_3", "hrmp-hric-formplugin", new Object[0]));
            put("B", ResManager.loadKDString("处理中", "InitPlanDetailChartEditPlugin_4", "hrmp-hric-formplugin", new Object[0]));
            put("C", ResManager.loadKDString("已完成", "InitPlanDetailChartEditPlugin_2", "hrmp-hric-formplugin", new Object[0]));
        }
    };

    /**
     * Holds only the two rollback states until initImplitemChart merges in A, B and C, so
     * implementation item tasks are grouped by all five codes.
     */
    private Map<String, String> IMPLITEM_STATUS_MAP = new HashMap<String, String>() {
        {
            put("E", ResManager.loadKDString("回滚等待中", "InitPlanDetailChartEditPlugin_5", "hrmp-hric-formplugin", new Object[0]));
            put("F", ResManager.loadKDString("回滚处理中", "InitPlanDetailChartEditPlugin_6", "hrmp-hric-formplugin", new Object[0]));
        }
    };

    /**
     * Chart titles and series names, loaded once per plugin instance in the current locale.
     */
    private String PLANCHART_TITLE = ResManager.loadKDString("子计划进度统计", "InitPlanDetailChartEditPlugin_7", "hrmp-hric-formplugin", new Object[0]);
    private String IMPLITEMCHART_TITLE = ResManager.loadKDString("实施项执行任务进度统计", "InitPlanDetailChartEditPlugin_8", "hrmp-hric-formplugin", new Object[0]);
    private String DATAVERIFYCHART_TITLE = ResManager.loadKDString("数据验证任务进度统计", "InitPlanDetailChartEditPlugin_9", "hrmp-hric-formplugin", new Object[0]);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取计划详情
        long pkId = (getView().getFormShowParameter().getCustomParam("id") instanceof String) ?
                Long.parseLong((String) getView().getFormShowParameter().getCustomParam("id")) :
                ((Long) getView().getFormShowParameter().getCustomParam("id")).longValue();
        // The id custom parameter may arrive as a String or a Long, so it is converted to a long
        // above. If no plan is found, every chart panel stays as the form defines it.
        DynamicObject plan = InitPlanServiceHelper.getPlansById(pkId);
        if (plan == null) {
            return;
        }

        // 1. 子计划进度统计
        String configMode = plan.getString("configmode");
        // Plans whose config mode is in CONFIG_MODE_LIST get no sub-plan chart; their panel is
        // hidden instead.
        if (AppConstants.CONFIG_MODE_LIST.contains(configMode)) {
            this.getView().setVisible(Boolean.FALSE, "planchartpanel");
        } else {
            // The sub-plan chart counts only direct children loaded by this plan's id, not the
            // wider structure-number set used for the task charts.
            initPlanChart((PieChart) this.getControl("planchart"), plan);
        }

        // 2. 实施项任务进度统计
        DynamicObject[] dys = InitPlanServiceHelper.getSubInitPlansByStructNumber(plan.getString("structnumber"));
        // The plan's own id is added so its tasks are counted alongside those of the plans found
        // by structure number.
        List<Long> subPlanIdList = Arrays.stream(dys).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        subPlanIdList.add(pkId);
        DynamicObject[] implItemTasks = InitTaskServiceHelper.getImplItemTaskByPlanIds(subPlanIdList);
        // With no tasks, the panel is hidden instead of drawing an empty pie. The same rule
        // applies to data verification tasks below.
        if (ObjectUtils.isEmpty(implItemTasks)) {
            this.getView().setVisible(Boolean.FALSE, "implitemchartpanel");
        } else {
            initImplitemChart((PieChart) this.getControl("implitemchart"), implItemTasks);
        }

        // 3. 数据验证任务进度统计
        DynamicObject[] dataVerifyTasks = InitTaskServiceHelper.getDataVerifyTaskByPlanIds(subPlanIdList);
        if (ObjectUtils.isEmpty(dataVerifyTasks)) {
            this.getView().setVisible(Boolean.FALSE, "dataverifychartpanel");
        } else {
            initDataVerifyChart((PieChart) this.getControl("dataverifychart"), dataVerifyTasks);
        }

    }

    /**
     * 初始化子计划饼图
     */
    private void initPlanChart(PieChart pieChart, DynamicObject plan) {
        // 1. 获取子计划
        DynamicObject[] dys = InitPlanServiceHelper.getSubInitPlansByParentId(plan.getLong("id"));
        // 2. 获取饼图结构数据
        ItemValue[] items = getSeriesData(dys, PLAN_STATUS_MAP, "planstatus");
        // 3. 设置label
        setLabelVal(items, "planchartlabel");
        // 4. 设置图形样式(饼图, 环形饼图)
        setCharStyle(pieChart, PLANCHART_TITLE, true);
        // 5. 设置图形数据
        setChartData(pieChart, items, PLANCHART_TITLE);
    }

    /**
     * 初始化实施项任务饼图
     */
    private void initImplitemChart(PieChart pieChart, DynamicObject[] tasks) {
        // 1. 显示饼图
        this.getView().setVisible(Boolean.TRUE, "implitemchartpanel");
        // 2. 获取饼图结构数据
        IMPLITEM_STATUS_MAP.putAll(DATAVERIFY_STATUS_MAP);
        ItemValue[] items = getSeriesData(tasks, IMPLITEM_STATUS_MAP, "taskstatus");
        // 3. 设置label
        setLabelVal(items, "implitemchartlabel");
        // 4. 设置图形样式(饼图, 环形饼图)
        setCharStyle(pieChart, IMPLITEMCHART_TITLE, true);
        // 5. 设置图形数据
        setChartData(pieChart, items, IMPLITEMCHART_TITLE);
    }

    /**
     * 初始化数据验证任务饼图
     */
    private void initDataVerifyChart(PieChart pieChart, DynamicObject[] tasks) {
        // 1. 显示饼图
        this.getView().setVisible(Boolean.TRUE, "dataverifychartpanel");
        // 2. 获取饼图结构数据
        ItemValue[] items = getSeriesData(tasks, DATAVERIFY_STATUS_MAP, "taskstatus");
        // 3. 设置label
        setLabelVal(items, "dataverifychartlabel");
        // 4. 设置图形样式(饼图, 环形饼图)
        setCharStyle(pieChart, DATAVERIFYCHART_TITLE, true);
        // 5. 设置图形数据
        setChartData(pieChart, items, DATAVERIFYCHART_TITLE);
    }

    /**
     * 设置图形数据
     */
    private void setChartData(PieChart pieChart, ItemValue[] items, String titleChart) {
        // The series name is the chart title. A radius from 40% to 70% leaves a hole, so the pie
        // draws as a centred ring with a line from each slice to its label.
        PieSeries series = pieChart.createPieSeries(titleChart);
        series.setData(items);
        series.setRadius("40%", "70%");
        series.setPropValue("center", new Object[] {"50%", "50%"});
        series.setPropValue("labelLine", new HashMap() {
            {
                put("show", Boolean.TRUE);
            }
        });

        // Refreshes the container panel so the new series reaches the client.
        getView().updateView("advconchildpanelap");
    }

    /**
     * 设置label文本内容
     */
    private void setLabelVal(ItemValue[] items, String chartLabel) {
        // A null item value counts as zero in both the total and the finished sum.
        int totalNum = Arrays.stream(items).mapToInt(item -> (item.getValue() == null) ? 0 : item.getValue().intValue()).sum();
        // A slice counts as finished only if its name equals the parent's PLAN_STATUS_MAP label
        // for C. A task chart therefore shows progress only where its own C label text matches
        // that label.
        int finshNum = Arrays.stream(items).filter(item -> HRStringUtils.equals(item.getName(), PLAN_STATUS_MAP.get("C"))).mapToInt(item -> (item.getValue() == null) ? 0 : item.getValue().intValue()).sum();
        // Integer division truncates: 2 finished of 3 gives 200 / 3 = 66, shown as 66%. Zero items
        // give 0% instead of a division by zero.
        int percent = totalNum == 0 ? 0 : finshNum * 100 / totalNum;
        // Only these three label ids get text. Any other id leaves its label unchanged.
        if (HRStringUtils.equals(chartLabel, "planchartlabel")) {
            // 子计划
            ((Label) this.getView().getControl(chartLabel)).setText(String.format(Locale.ROOT
                            , ResManager.loadKDString("直接子计划%1$s个，完成率%2$s", "InitPlanDetailChartEditPlugin_10", "hrmp-hric-formplugin", new Object[0])
                            , totalNum, percent + "%"));
        } else if (HRStringUtils.equals(chartLabel, "implitemchartlabel")){
            // 实施项执行任务
            ((Label) this.getView().getControl(chartLabel)).setText(String.format(Locale.ROOT
                    , ResManager.loadKDString("实施项执行任务共%1$s个，完成率%2$s", "InitPlanDetailChartEditPlugin_11", "hrmp-hric-formplugin", new Object[0])
                    , totalNum, percent + "%"));
        } else if (HRStringUtils.equals(chartLabel, "dataverifychartlabel")){
            // 数据验证任务
            ((Label) this.getView().getControl(chartLabel)).setText(String.format(Locale.ROOT
                    , ResManager.loadKDString("数据验证任务共%1$s个，完成率%2$s", "InitPlanDetailChartEditPlugin_12", "hrmp-hric-formplugin", new Object[0])
                    , totalNum, percent + "%"));
        }
    }
}
