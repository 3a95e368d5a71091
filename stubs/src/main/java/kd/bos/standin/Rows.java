/*
 * Part of the stand-in platform (not a platform class): ordering, limiting and flat projection of
 * query results, as the platform's query services return them.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Rows {

    private Rows() {
    }

    /** Sorts by an order-by text such as "createtime desc, number" (dotted paths allowed). */
    public static List<DynamicObject> order(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            final String path = words[0];
            Comparator<DynamicObject> next = Comparator.comparing(row -> comparable(first(row, path)),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(comparator);
        return sorted;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Comparable comparable(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }

    /** The value at a dotted path (the first one, when the path goes through an entry). */
    public static Object first(DynamicObject row, String path) {
        List<Object> values = new ArrayList<>();
        collect(row, path.split("\\."), 0, values);
        return values.isEmpty() ? null : values.get(0);
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, index, found);
            }
            return;
        }
        if (index == path.length) {
            found.add(current);
            return;
        }
        if (current instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) current;
            collect("id".equalsIgnoreCase(path[index]) ? object.getPkValue() : object.get(path[index]), path, index + 1, found);
        }
    }

    /**
     * Flat rows holding only the selected fields, named as selected ("org.name", or the alias after
     * "as"). A selected field inside an entry gives one row per entry row.
     */
    public static List<DynamicObject> project(List<DynamicObject> objects, String selectFields, String entityNumber) {
        List<String[]> fields = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        for (String field : selectFields == null ? new String[0] : selectFields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+(?i)as\\s+");
            String alias = words.length > 1 ? words[1].trim() : words[0];
            fields.add(new String[] {words[0], alias});
            type.registerProperty(new DynamicProperty(alias, Object.class));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : objects) {
            String entry = entryOf(object, fields);
            List<DynamicObject> rows = new ArrayList<>();
            if (entry == null) {
                rows.add(object);
            } else {
                rows.addAll(object.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : rows) {
                DynamicObject flat = new DynamicObject(type);
                for (String[] field : fields) {
                    String path = field[0];
                    Object value;
                    if (entry != null && path.toLowerCase(Locale.ROOT).startsWith(entry.toLowerCase(Locale.ROOT) + ".")) {
                        value = first(entryRow, path.substring(entry.length() + 1));
                    } else if (entry != null && !object.containsProperty(path.split("\\.")[0])) {
                        value = first(entryRow, path);
                    } else {
                        value = first(object, path);
                    }
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    flat.set(field[1], value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    private static String entryOf(DynamicObject object, List<String[]> fields) {
        for (String[] field : fields) {
            String head = field[0].split("\\.")[0];
            Object value = object.containsProperty(head) ? object.get(head) : null;
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection
                && !(value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) && field[0].contains(".")) {
                return head;
            }
        }
        return null;
    }
}
