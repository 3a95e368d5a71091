/*
 * Stand-in for the platform class kd.bos.form.chart.ItemValue, written from this project's callers.
 */
package kd.bos.form.chart;

/** One slice of a chart: name, value, colour. */
public class ItemValue {

    private final String name;
    private final Number value;
    private final String color;

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
