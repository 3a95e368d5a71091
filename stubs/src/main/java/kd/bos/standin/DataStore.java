/*
 * Part of the stand-in platform (not a platform class): the one in-memory store behind every data
 * service. Objects are kept per entity number and primary key; callers get copies, so a change
 * counts only once it is saved.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private DataStore() {
    }

    private static Map<Object, DynamicObject> table(String entityNumber) {
        Map<Object, DynamicObject> table = TABLES.get(entityNumber);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(entityNumber, table);
            StoreLoader.presets(entityNumber, table);
        }
        return table;
    }

    /** The stored object of that id itself (no copy, nothing loaded), or null: for StoreLoader. */
    static synchronized DynamicObject peek(String entityNumber, Object pk) {
        Map<Object, DynamicObject> stored = TABLES.get(entityNumber);
        return stored == null ? null : stored.get(key(pk));
    }

    /** A deep copy of an object, marked as coming from the database. */
    public static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(object));
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /**
     * Saves the objects, giving new ones (and their entry rows) an id; returns them. The store's lock
     * is not held across SQL (TableMirror, StoreLoader): a write may wait for another thread's
     * transaction, which may itself be waiting for the store.
     */
    public static DynamicObject[] save(DynamicObject... objects) {
        synchronized (DataStore.class) {
            for (DynamicObject object : objects) {
                fillCreation(object);
                assignIds(object);
                resolveReferences(object);
                table(object.getDataEntityType().getName()).put(key(object.getPkValue()), copy(object));
                object.getDataEntityState().setFromDatabase(true);
            }
        }
        for (DynamicObject object : objects) {
            TableMirror.saved(object);
        }
        return objects;
    }

    /** A new object's empty creation fields ("auto" in its metadata) get the time and the current user. */
    private static void fillCreation(DynamicObject object) {
        Object pk = object.getPkValue();
        if (!(pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk))
            && table(object.getDataEntityType().getName()).containsKey(key(pk))) {
            return;
        }
        MetadataFiles.autoFields(object.getDataEntityType().getName()).forEach((field, kind) -> {
            if (object.get(field) == null && "now".equals(kind)) {
                object.set(field, new java.util.Date());
            } else if (object.get(field) == null && "user".equals(kind) && kd.bos.context.RequestContext.get() != null) {
                object.set(field, table("bos_user").get(key(kd.bos.context.RequestContext.get().getCurrUserId())));
            }
        });
    }

    private static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)) {
            kd.bos.dataentity.metadata.IDataEntityProperty id = object.getDataEntityType().getProperties().get("id");
            boolean byNumber = id != null && id.getPropertyType() == String.class && object.getString("number") != null;
            // a text primary key is the object's number (pkType "text" in the metadata)
            object.set("id", byNumber ? object.getString("number") : ID.genLongId());
        }
        for (String name : new ArrayList<>(object.valueNames())) {
            Object value = object.get(name);
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection
                && !(value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (List<DynamicObject>) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** A reference field set to an id gets the stored object of that id, as the platform's model does. */
    private static void resolveReferences(DynamicObject object) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof kd.bos.entity.property.BasedataProp) {
                if (value instanceof Number || value instanceof String && !((String) value).isEmpty()) {
                    String refEntity = ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId(object);
                    DynamicObject ref = refEntity == null ? null : table(refEntity).get(key(value));
                    object.set(property.getName(), ref);
                }
            } else if (value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                || property instanceof kd.bos.entity.property.MulBasedataProp
                && value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                String refEntity = ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId();
                for (DynamicObject row : (List<DynamicObject>) value) {
                    if (row.get("fbasedataid") == null && row.get("fbasedataid_id") != null && refEntity != null) {
                        row.set("fbasedataid", table(refEntity).get(key(row.get("fbasedataid_id"))));
                    }
                }
            } else if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (List<DynamicObject>) value) {
                    resolveReferences(row);
                }
            }
        }
    }

    private static Object key(Object pk) {
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk;
    }

    /** The stored object of that id, as a copy, or null. */
    public static DynamicObject get(String entityNumber, Object pk) {
        loadRows(entityNumber);
        synchronized (DataStore.class) {
            DynamicObject object = table(entityNumber).get(key(pk));
            return object == null ? null : refreshed(copy(object), REFERENCE_DEPTH);
        }
    }

    /** The stored object of that id, else the one of that number, or null. */
    public static DynamicObject byIdOrNumber(String entityNumber, Object idOrNumber) {
        DynamicObject object = get(entityNumber, idOrNumber);
        if (object == null) {
            List<DynamicObject> byNumber = find(entityNumber, new QFilter("number", "=", idOrNumber));
            object = byNumber.isEmpty() ? null : byNumber.get(0);
        }
        return object;
    }

    /** Copies of the stored objects that all the filters hold for, in saving order. */
    public static List<DynamicObject> find(String entityNumber, QFilter... filters) {
        loadRows(entityNumber);
        synchronized (DataStore.class) {
            List<DynamicObject> found = new ArrayList<>();
            for (DynamicObject object : table(entityNumber).values()) {
                if (QFilter.test(object, filters)) {
                    found.add(refreshed(copy(object), REFERENCE_DEPTH));
                }
            }
            return found;
        }
    }

    /** Adds the rows of the entity's table that the store lacks, read outside the store's lock. */
    private static void loadRows(String entityNumber) {
        java.util.Set<Object> known;
        synchronized (DataStore.class) {
            known = new java.util.HashSet<>(table(entityNumber).keySet());
        }
        Map<Object, DynamicObject> rows = StoreLoader.rows(entityNumber, known);
        synchronized (DataStore.class) {
            rows.forEach(table(entityNumber)::putIfAbsent);
        }
    }

    /** How deep references of a read object show their referenced objects as stored now. */
    private static final int REFERENCE_DEPTH = 2;

    /**
     * A read object's references (basedata, multi-select rows, also inside entries) show the
     * referenced objects as they are stored now, not as they were when the object was saved, as the
     * platform loads them from their tables. A reference to an object the store does not hold stays.
     */
    private static DynamicObject refreshed(DynamicObject object, int depth) {
        if (depth <= 0) {
            return object;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (!object.valueNames().contains(property.getName().toLowerCase(java.util.Locale.ROOT))) {
                continue;
            }
            Object value = object.get(property.getName());
            if (property instanceof kd.bos.entity.property.BasedataProp && value instanceof DynamicObject) {
                DynamicObject current = current(((kd.bos.entity.property.BasedataProp) property).getBaseEntityId(object),
                    (DynamicObject) value, depth);
                if (current != null) {
                    object.set(property.getName(), current);
                }
            } else if (value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                || property instanceof kd.bos.entity.property.MulBasedataProp
                && value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                String refEntity = ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId();
                for (DynamicObject row : (List<DynamicObject>) value) {
                    Object target = row.get("fbasedataid");
                    DynamicObject current = target instanceof DynamicObject ? current(refEntity, (DynamicObject) target, depth) : null;
                    if (current != null) {
                        row.set("fbasedataid", current);
                    }
                }
            } else if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (List<DynamicObject>) value) {
                    refreshed(row, depth);
                }
            }
        }
        return object;
    }

    private static DynamicObject current(String refEntity, DynamicObject reference, int depth) {
        String entity = refEntity != null ? refEntity : reference.getDataEntityType().getName();
        DynamicObject stored = entity == null ? null : table(entity).get(key(reference.getPkValue()));
        return stored == null ? null : refreshed(copy(stored), depth - 1);
    }

    /** Deletes the stored objects of these ids; returns how many. */
    public static int deleteByIds(String entityNumber, Object... pks) {
        List<DynamicObject> removed = new ArrayList<>();
        synchronized (DataStore.class) {
            for (Object pk : pks) {
                DynamicObject object = table(entityNumber).remove(key(pk));
                if (object != null) {
                    removed.add(object);
                }
            }
        }
        removed.forEach(TableMirror::deleted);
        return removed.size();
    }

    /** Deletes the stored objects that all the filters hold for; returns how many. */
    public static int delete(String entityNumber, QFilter... filters) {
        List<DynamicObject> removed = new ArrayList<>();
        synchronized (DataStore.class) {
            for (java.util.Iterator<DynamicObject> it = table(entityNumber).values().iterator(); it.hasNext();) {
                DynamicObject object = it.next();
                if (QFilter.test(object, filters)) {
                    it.remove();
                    removed.add(object);
                }
            }
        }
        removed.forEach(TableMirror::deleted);
        return removed.size();
    }

    /** Forgets everything (a new, empty database). */
    public static synchronized void clear() {
        TABLES.clear();
    }
}
