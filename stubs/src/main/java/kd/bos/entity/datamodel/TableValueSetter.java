/*
 * Stand-in for the platform class kd.bos.entity.datamodel.TableValueSetter, written from this project's callers.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Values for several new entry rows: field names and, per row, their values. */
public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(java.util.Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new Object[0]);
            }
            Object[] row = java.util.Arrays.copyOf(rows.get(i), fields.size());
            row[fields.size() - 1] = values[i];
            rows.set(i, row);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
