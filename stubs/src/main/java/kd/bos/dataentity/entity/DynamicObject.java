/*
 * Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject, written from this project's callers.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A data entity: a bag of property values on a {@link DynamicObjectType}. Entry properties hold a
 * {@link DynamicObjectCollection}, reference properties hold the referenced DynamicObject.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            Object defaultValue = ((DynamicProperty) property).getDefaultValue();
            if (defaultValue != null) {
                values.put(key(property.getName()), defaultValue);
            }
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return dataEntityType.getProperties().containsKey(name) || values.containsKey(key(name));
    }

    /**
     * The key "id" is read directly here rather than the type's primary-key property, which is
     * what the platform reads.
     */
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public Object get(int index) {
        return get(dataEntityType.getProperties().get(index).getName());
    }

    /**
     * A name that the type does not define gives null here, or the "_id" or dotted-path result
     * below, while the platform throws for a property its type lacks.
     */
    public Object get(String name) {
        String k = key(name);
        Object value = values.get(k);
        if (value == null) {
            IDataEntityProperty property = dataEntityType.getProperties().get(name);
            if (property instanceof kd.bos.entity.property.EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((kd.bos.entity.property.EntryProp) property).getDynamicCollectionItemPropertyType(), this);
                values.put(k, rows);
                return rows;
            }
            if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                    ((kd.bos.entity.property.MulBasedataProp) property).getDynamicCollectionItemPropertyType(), this);
                values.put(k, rows);
                return rows;
            }
            if (property == null && name.endsWith("_id")
                && dataEntityType.getProperties().get(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
                // the id of a reference ("org_id"), as the platform's companion property gives it
                Object ref = get(name.substring(0, name.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
            }
            if (property == null && name.indexOf('.') > 0) {
                // a dotted path ("org.id", "parent.number") through a referenced object
                return path(name);
            }
        }
        return value;
    }

    private Object path(String name) {
        int dot = name.indexOf('.');
        Object head = get(name.substring(0, dot));
        if (!(head instanceof DynamicObject)) {
            return null;
        }
        DynamicObject ref = (DynamicObject) head;
        String rest = name.substring(dot + 1);
        return "id".equalsIgnoreCase(rest) ? ref.getPkValue() : ref.get(rest);
    }

    /** Sets the value of the property at this position of the type. */
    public void set(int index, Object value) {
        set(dataEntityType.getProperties().get(index).getName(), value);
    }

    /**
     * Any name is stored here, even one the type does not define, while the platform rejects such
     * a property.
     */
    public void set(String name, Object value) {
        IDataEntityProperty property = dataEntityType.getProperties().get(name);
        if (value == null && property instanceof kd.bos.entity.property.TextProp) {
            // a text field set to null reads back as empty text, as on the platform
            value = "";
        }
        if (value instanceof String && (property instanceof DynamicLocaleProperty
            || property instanceof kd.bos.entity.property.MuliLangTextProp)) {
            value = new LocaleString((String) value);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(key(name), value);
        if (value instanceof DynamicObject && dataEntityType.getProperties().containsKey(name + "_id")) {
            // a reference keeps its id property ("fbasedataid_id") in step, as the platform's model does
            values.put(key(name + "_id"), ((DynamicObject) value).getPkValue());
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null) {
            LocaleString empty = new LocaleString();
            values.put(key(name), empty);
            return empty;
        }
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(key(name), rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    /** The names of the values this object holds. */
    public Set<String> valueNames() {
        return values.keySet();
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
