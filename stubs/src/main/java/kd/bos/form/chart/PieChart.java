/*
 * Stand-in for the platform class kd.bos.form.chart.PieChart, written from this project's callers.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** A pie chart. */
public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();
    private LocaleString name;
    private boolean showTitle;
    private boolean showLegend;

    /** The chart's title. */
    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    /** Removes the series drawn so far. */
    public void clearData() {
        series.clear();
    }

    public PieSeries createPieSeries(String name) {
        PieSeries pie = new PieSeries(name);
        series.add(pie);
        return pie;
    }

    /** The series (stand-in accessor for the shell and tests). */
    public List<PieSeries> series() {
        return series;
    }

    @Override
    public String state() {
        return (showTitle && name != null ? name.getLocaleValue() + " " : "") + series
            + (showLegend ? " (legend)" : "");
    }
}
