/*
 * Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel, written from this project's callers.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.standin.DataStore;

/**
 * The data behind a form: one DynamicObject of the form's entity and its entry rows, with a current
 * row per entry. Setting a value tells the listener (the view, which tells the plug-ins), except
 * between beginInit and endInit.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** Told when a value changes. */
    public interface ChangeListener {
        void propertyChanged(PropertyChangedArgs args);
    }

    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private ChangeListener listener;

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
        this.dataEntity = new DynamicObject(entityType);
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /** Replaces the data (the host loads or creates it). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, which returns the same object, entries and
     * all, either way; the platform's model uses the flag to say whether entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return entityType.findProperty(key);
    }

    /** The entry a field belongs to, or null for a field of the main entity. */
    public String entryOf(String key) {
        IDataEntityProperty property = entityType.getProperties().get(key);
        if (property != null) {
            return null;
        }
        property = entityType.findProperty(key);
        if (property == null && key.endsWith("_id")) {
            // the id of a reference ("org_id") lives where the reference does
            property = entityType.findProperty(key.substring(0, key.length() - 3));
        }
        return property == null ? null : property.getParent().getName();
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        IDataEntityProperty property = getProperty(key);
        Object oldValue = owner.get(key);
        owner.set(key, convert(property, value, owner));
        Object newValue = owner.get(key);
        dataChanged = true;
        if (initDepth == 0 && listener != null && !sameValue(oldValue, newValue)) {
            String entry = entryOf(key);
            int index = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
            listener.propertyChanged(new PropertyChangedArgs(this, property,
                new ChangeData[] {new ChangeData(owner, index, localeRows(property, oldValue), localeRows(property, newValue))}));
        }
        // an item-class reference holds an object of the entity its type field named: a new type clears it
        for (IDataEntityProperty other : owner.getDataEntityType().getProperties()) {
            if (other instanceof ItemClassProp && key.equals(((ItemClassProp) other).getTypePropName())
                && !sameValue(oldValue, newValue) && owner.get(other.getName()) != null) {
                setValue(other.getName(), null, row);
            }
        }
    }

    /** Whether a value stays the same: a reference to the object of the same id does. */
    private static boolean sameValue(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return java.util.Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return java.util.Objects.equals(oldValue, newValue);
    }

    /**
     * A multi-language value as a change carries it: its rows per language (localeid and the field),
     * the current language first.
     */
    @SuppressWarnings("unchecked")
    private static Object localeRows(IDataEntityProperty property, Object value) {
        if (!(property instanceof MuliLangTextProp)) {
            return value;
        }
        DynamicObjectType rowType = new DynamicObjectType(property.getName());
        rowType.registerProperty(new DynamicProperty("localeid", String.class));
        rowType.registerProperty(new DynamicProperty(property.getName(), String.class));
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(rowType, null);
        Map<String, String> texts = value instanceof Map ? (Map<String, String>) value : new HashMap<>();
        DynamicObject current = rows.addNew();
        // The current language is fixed to ZH_CN in this stub, while the platform takes the
        // current user's language.
        current.set("localeid", LocaleString.ZH_CN);
        current.set(property.getName(), value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue()
            : value == null ? null : value.toString());
        texts.forEach((locale, text) -> {
            if (!LocaleString.ZH_CN.equals(locale) && !LocaleString.DEFAULT.equals(locale)) {
                DynamicObject row = rows.addNew();
                row.set("localeid", locale);
                row.set(property.getName(), text);
            }
        });
        return rows;
    }

    /**
     * A reference set by id (or number) gets the stored object; several ids fill a multi-select field;
     * a check box takes 1/0 and "1"/"true" as true/false.
     */
    private static Object convert(IDataEntityProperty property, Object value, DynamicObject owner) {
        if (property instanceof MulBasedataProp && value == null) {
            // no ids: an empty selection
            value = new Object[0];
        }
        if (property instanceof MulBasedataProp && value instanceof DynamicObjectCollection) {
            // the field keeps rows of its own, made from the rows (or base data objects) handed in
            java.util.List<Object> refs = new java.util.ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object ref = row.get("fbasedataid") != null ? row.get("fbasedataid") : row.get("fbasedataid_id");
                refs.add(ref == null ? row : ref);
            }
            value = refs.toArray();
        }
        if (property instanceof BooleanProp && value != null && !(value instanceof Boolean)) {
            return value instanceof Number ? ((Number) value).intValue() != 0
                : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            String text = value.toString();
            return text.isEmpty() || "0".equals(text) ? null
                : reference(((BasedataProp) property).getBaseEntityId(owner), value);
        }
        if (property instanceof MulBasedataProp && value instanceof Object[]) {
            MulBasedataProp mul = (MulBasedataProp) property;
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(mul.getDynamicCollectionItemPropertyType(), null);
            for (Object id : (Object[]) value) {
                DynamicObject row = rows.addNew();
                DynamicObject ref = id instanceof DynamicObject ? (DynamicObject) id : reference(mul.getBaseEntityId(), id);
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", ref == null ? id : ref.getPkValue());
            }
            return rows;
        }
        return value;
    }

    private static DynamicObject reference(String entity, Object id) {
        return entity == null ? null : DataStore.byIdOrNumber(entity, id);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int count = getEntryRowCount(entryKey);
        return row == null || row >= count ? (count == 0 ? -1 : 0) : row;
    }

    /** Makes a row the current row of its entry (the host does this when the user focuses it). */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        currentRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    public void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entryKey);
        }
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values, int count) {
        if (values == null) {
            batchCreateNewEntryRow(entryKey, count);
        } else {
            batchCreateNewEntryRow(entryKey, values);
        }
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        for (Object[] rowValues : values.getRows()) {
            int row = createNewEntryRow(entryKey);
            for (int i = 0; i < values.getFields().size() && i < rowValues.length; i++) {
                String field = values.getFields().get(i);
                if ("id".equals(field)) {
                    // the row's own id (not the header's); null leaves the new row's
                    getEntryEntity(entryKey).get(row).set("id", rowValues[i] == null ? 0L : rowValues[i]);
                    continue;
                }
                if (field.endsWith("_id") && getProperty(field) == null) {
                    field = field.substring(0, field.length() - 3);
                }
                beginInit();
                try {
                    setValue(field, rowValues[i], row);
                } finally {
                    endInit();
                }
            }
        }
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
