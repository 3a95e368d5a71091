/*
 * Base form plugin that turns status-coded records into ring pie charts, and per-entity cost
 * figures into rows for a custom chart control. A subclass passes records and one of the two
 * status maps to getSeriesData, then hands the resulting items to setPieCHart, which clears the
 * chart and draws one series. setCustomChartForTaskCost separately flattens a nested map into
 * chart rows. Both drawing methods return without doing anything when getControl finds no control
 * for the key.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.CustomControl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.common.ColorEnum;

/**
 * 进度统计图表表单插件基类: 按状态统计的饼图、实体耗时自定义图表
 */
public class ChartCommonEditPlugin extends HRDataBaseEdit {

    /**
     * 计划状态: 状态编码 -> 名称(已删除的计划 E 不参与统计)
     */
    protected Map<String, String> PLAN_STATUS_MAP = new LinkedHashMap<String, String>() {
        {
            // These are protected, non-final instance maps filled when the plugin is created, so a
            // subclass may replace or extend the statuses it charts.
            put("A", ResManager.loadKDString("待配置", "ChartCommonEditPlugin_0", "hrmp-hric-formplugin", new Object[0]));
            put("B", ResManager.loadKDString("执行中", "ChartCommonEditPlugin_1", "hrmp-hric-formplugin", new Object[0]));
            put("C", ResManager.loadKDString("已完成", "ChartCommonEditPlugin_2", "hrmp-hric-formplugin", new Object[0]));
        }
    };

    /**
     * 任务状态: 状态编码 -> 名称(与计划详情中实施项任务统计的状态一致)
     */
    protected Map<String, String> TASK_STATUS_MAP = new LinkedHashMap<String, String>() {
        {
            // Only codes present in this map are counted. A task row whose status is D, for
            // instance, adds to no slice.
            put("A", ResManager.loadKDString("等待中", "ChartCommonEditPlugin_3", "hrmp-hric-formplugin", new Object[0]));
            put("B", ResManager.loadKDString("处理中", "ChartCommonEditPlugin_4", "hrmp-hric-formplugin", new Object[0]));
            put("C", ResManager.loadKDString("已完成", "ChartCommonEditPlugin_2", "hrmp-hric-formplugin", new Object[0]));
            put("E", ResManager.loadKDString("回滚等待中", "ChartCommonEditPlugin_5", "hrmp-hric-formplugin", new Object[0]));
            put("F", ResManager.loadKDString("回滚处理中", "ChartCommonEditPlugin_6", "hrmp-hric-formplugin", new Object[0]));
        }
    };

    /**
     * 按状态统计数据, 得到饼图各扇区: 每个状态一个扇区(数量为 0 的状态也保留), 颜色按状态取
     *
     * @param rows 统计的数据
     * @param statusNameMap 状态编码 -> 名称
     * @param statusField 状态字段
     * @return 饼图数据, 按状态编码排序
     */
    protected ItemValue[] getSeriesData(DynamicObject[] rows, Map<String, String> statusNameMap, String statusField) {
        // TreeMap re-sorts by code in natural string order, so slices always come out as A, B, C,
        // E, F, whatever order the caller's map has.
        Map<String, String> sortedStatus = new TreeMap<>(statusNameMap);
        List<ItemValue> items = new ArrayList<>(sortedStatus.size());
        // Null rows give every status a count of zero instead of failing.
        DynamicObject[] data = rows == null ? new DynamicObject[0] : rows;
        for (Map.Entry<String, String> status : sortedStatus.entrySet()) {
            // Every status rescans all rows, so the work is the number of statuses times the
            // number of rows. With rows A, A, C, the slices are A=2, B=0 and C=1.
            long count = Arrays.stream(data)
                    .filter(row -> HRStringUtils.equals(row.getString(statusField), status.getKey()))
                    .count();
            // The slice label is the status name and its value is the count. The colour depends
            // only on the status code.
            items.add(new ItemValue(status.getValue(), count, ColorEnum.getColorByStatus(status.getKey())));
        }
        return items.toArray(new ItemValue[0]);
    }

    /**
     * 绘制环形饼图(替换图上原有的数据)
     *
     * @param chartKey 饼图控件标识
     * @param title 标题
     * @param data 饼图数据
     */
    protected void setPieCHart(String chartKey, String title, ItemValue[] data) {
        PieChart pieChart = this.getControl(chartKey);
        if (pieChart == null) {
            return;
        }
        // The chart is cleared first so that a repeated call does not add a second series on top
        // of the first.
        pieChart.clearData();
        setCharStyle(pieChart, title, true);
        PieSeries series = pieChart.createPieSeries(title);
        series.setData(data);
        // Setting different inner and outer radii draws the pie as a ring.
        series.setRadius("40%", "70%");
        this.getView().updateView(chartKey);
    }

    /**
     * 设置图形样式: 标题、图例
     *
     * @param pieChart 饼图
     * @param title 标题
     * @param showLegend 是否显示图例
     */
    protected void setCharStyle(PieChart pieChart, String title, boolean showLegend) {
        pieChart.setName(new LocaleString(title));
        pieChart.setShowTitle(true);
        pieChart.setShowLegend(showLegend);
    }

    /**
     * 设置按业务对象统计的任务耗时自定义图表
     * <p>
     * 图表数据为各业务对象一行: 业务对象编码(number)加统计值(name 名称, amount 数据量, businesschecktime 业务校验耗时,
     * synchronizedatatime 同步耗时, unitdatatime 万条数据耗时)
     *
     * @param chartKey 自定义图表控件标识
     * @param data 业务对象编码 -> 统计值
     */
    protected void setCustomChartForTaskCost(String chartKey, Map<String, Map<String, Object>> data) {
        CustomControl customChart = this.getControl(chartKey);
        if (customChart == null) {
            return;
        }
        // A null map still results in an empty row list being set, which replaces the chart's
        // previous data.
        List<Map<String, Object>> chartRows = new ArrayList<>(data == null ? 0 : data.size());
        if (data != null) {
            // Each entry becomes one row with number first, followed by that entry's values in
            // their iteration order. A key called number inside the values overwrites the
            // business-object code.
            data.forEach((number, values) -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("number", number);
                row.putAll(values);
                chartRows.add(row);
            });
        }
        customChart.setData(chartRows);
    }
}
