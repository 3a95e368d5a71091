/*
 * Part of the stand-in platform (not a platform class): fills the store with what the platform's
 * database would already hold for an entity: the preset rows its metadata ships ("presets", when the
 * store first meets the entity), and, for an entity kept in a table (metadata "table", see TableMirror), the rows that the
 * project's own SQL inserted into that table and the store does not hold yet.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

final class StoreLoader {

    private StoreLoader() {
    }

    /** Adds the presets of an entity to its (new) store table. */
    static void presets(String entityNumber, Map<Object, DynamicObject> storeTable) {
        if (entityNumber == null || !MetadataFiles.exists(entityNumber)) {
            return;
        }
        JSONArray presets = MetadataFiles.presets(entityNumber);
        for (int i = 0; presets != null && i < presets.size(); i++) {
            DynamicObject row = fromValues(entityNumber, presets.getJSONObject(i));
            storeTable.putIfAbsent(row.getPkValue(), row);
        }
    }

    /** The rows of the entity's table whose ids are not among the known ones, by id. */
    static Map<Object, DynamicObject> rows(String entityNumber, Set<Object> known) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        if (entityNumber == null || !MetadataFiles.exists(entityNumber)) {
            return rows;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String table = type.getAlias();
        if (table == null || table.isEmpty() || !tableExists(table)) {
            return rows;
        }
        return Database.query("SELECT * FROM " + table, null, rs -> {
            while (rs.next()) {
                long id = rs.getLong("fid");
                if (!known.contains(id)) {
                    rows.put(id, fromRow(type, rs));
                }
            }
            return rows;
        });
    }

    private static boolean tableExists(String table) {
        return Database.query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?",
            new Object[] {table.toUpperCase(Locale.ROOT)}, rs -> rs.next() && rs.getLong(1) > 0);
    }

    private static DynamicObject fromValues(String entityNumber, JSONObject values) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
        for (Map.Entry<String, Object> value : values.entrySet()) {
            IDataEntityProperty property = row.getDataEntityType().getProperties().get(value.getKey());
            row.set(value.getKey(), convert(property, value.getValue()));
        }
        row.getDataEntityState().setFromDatabase(true);
        return row;
    }

    /** An object of the row's columns: fid is the id, a field's column is its alias or "f" + its key. */
    private static DynamicObject fromRow(DynamicObjectType type, ResultSet rs) throws java.sql.SQLException {
        Map<String, Object> columns = new LinkedHashMap<>();
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            Object value = rs.getObject(i);
            if (value instanceof java.sql.Clob) {
                java.sql.Clob clob = (java.sql.Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            }
            columns.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), value);
        }
        DynamicObject row = new DynamicObject(type);
        row.set("id", columns.get("fid"));
        for (IDataEntityProperty property : type.getProperties()) {
            String alias = ((DynamicProperty) property).getAlias();
            String column = alias != null && !alias.isEmpty() && !alias.equalsIgnoreCase(property.getName())
                ? alias.toLowerCase(Locale.ROOT)
                : "f" + property.getName().toLowerCase(Locale.ROOT);
            if (!"id".equals(property.getName()) && columns.containsKey(column)) {
                row.set(property.getName(), convert(property, columns.get(column)));
            }
        }
        row.getDataEntityState().setFromDatabase(true);
        return row;
    }

    private static Object convert(IDataEntityProperty property, Object value) {
        if (value == null || property == null) {
            return value;
        }
        if (property instanceof BasedataProp) {
            // a reference shows the stored object of that id, when the store holds it
            long refId = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            String refEntity = ((BasedataProp) property).getBaseEntityId();
            DynamicObject ref = refEntity == null || refId == 0L ? null : DataStore.peek(refEntity, refId);
            return ref != null ? DataStore.copy(ref) : Long.valueOf(refId);
        }
        if (property instanceof LongProp || property instanceof BasedataProp || "id".equals(property.getName())) {
            return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
        }
        if (property instanceof IntegerProp) {
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
        }
        if (property instanceof DecimalProp) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        }
        if (property instanceof BooleanProp) {
            return value instanceof Boolean ? value : "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
        }
        if (value instanceof java.sql.Timestamp) {
            return new java.util.Date(((java.sql.Timestamp) value).getTime());
        }
        if (value instanceof String && property.getPropertyType() == String.class) {
            return ((String) value).trim().isEmpty() && ((String) value).length() == 1 ? "" : value;
        }
        return value;
    }
}
