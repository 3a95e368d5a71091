/*
 * Stand-in for the platform class kd.bos.form.chart.PieSeries, written from this project's callers.
 */
package kd.bos.form.chart;

import java.util.HashMap;
import java.util.Map;

/** A series of a pie chart: its slices. */
public class PieSeries {

    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private final Map<String, Object> props = new HashMap<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setRadius(String inner, String outer) {
    }

    @Override
    public String toString() {
        return name + java.util.Arrays.toString(data);
    }
}
