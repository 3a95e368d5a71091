/*
 * Stand-in for the platform class kd.bos.orm.query.QFilter, written from this project's callers.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A query condition "property cp value", joined with others by and/or. The stand-in evaluates it
 * against DynamicObjects: dotted paths go through references (a DynamicObject value) and entries
 * (any row of a collection may match); a reference compared with a number or string compares its id.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** property contains value (value as given when it has a % pattern of its own). */
    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value != null && value.indexOf('%') < 0 ? "%" + value + "%" : value);
    }

    /** property <> value, where an empty (null) value also counts as different. */
    public static QFilter notEqualsContainsEmpty(String property, Object value) {
        return new QFilter(property, QCP.not_equals, value).or(new QFilter(property, QCP.is_null, null));
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }

    /** Whether every filter of the array holds for the object (null filters are skipped). */
    public static boolean test(DynamicObject object, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether this filter, with its and/or nests applied left to right, holds for the object. */
    public boolean test(DynamicObject object) {
        boolean result = testOwn(object);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject object) {
        if (property == null || isConstant(property)) {
            return compare(constant(property), value);
        }
        List<Object> found = new ArrayList<>();
        collect(object, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object actual : found) {
            if (compare(actual, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConstant(String property) {
        return property.matches("-?\\d+");
    }

    private static Object constant(String property) {
        return property == null ? null : Long.valueOf(property);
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
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject object = (DynamicObject) current;
        String name = path[index];
        Object next;
        if (!object.containsProperty(name) && object.containsProperty(name + "_id") && index == path.length - 1) {
            next = object.get(name + "_id");
        } else if ("id".equalsIgnoreCase(name)) {
            next = object.getPkValue();
        } else {
            next = object.get(name);
        }
        collect(next, path, index + 1, found);
    }

    private boolean compare(Object actual, Object expected) {
        switch (cp) {
            case QCP.is_null:
                return isEmpty(actual);
            case QCP.is_notnull:
                return !isEmpty(actual);
            case QCP.equals:
                return same(actual, expected);
            case "!=":
            case QCP.not_equals:
                return !same(actual, expected);
            case QCP.in:
                return in(actual, expected);
            case QCP.not_in:
                return !in(actual, expected);
            case QCP.like:
                return like(actual, expected);
            case QCP.not_like:
                return !like(actual, expected);
            case QCP.large_than:
                return order(actual, expected) > 0;
            case QCP.large_equals:
                return order(actual, expected) >= 0;
            case QCP.less_than:
                return actual != null && order(actual, expected) < 0;
            case QCP.less_equals:
                return actual != null && order(actual, expected) <= 0;
            default:
                throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private static boolean isEmpty(Object value) {
        value = plain(value);
        return value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static boolean same(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            // an unset value reads as the database's default: '' for text, 0 for numbers and references
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || other instanceof Number && ((Number) other).doubleValue() == 0d;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean in(Object actual, Object expected) {
        Iterable<?> values;
        if (expected instanceof Iterable) {
            values = (Iterable<?>) expected;
        } else if (expected != null && expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            values = list;
        } else {
            values = java.util.Collections.singletonList(expected);
        }
        for (Object candidate : values) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object actual, Object expected) {
        Object a = plain(actual);
        if (a == null || expected == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : expected.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return a.toString().matches("(?s)" + regex);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number || b instanceof Number) {
            return number(a).compareTo(number(b));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder().append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
