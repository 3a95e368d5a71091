/*
 * Part of the stand-in platform (not a platform class): keeps the SQL tables that the project's own
 * SQL reads in step with the entities saved to the store, as the platform's ORM keeps an entity in
 * its table. Only an entity whose metadata names a table ("table", kept as the type's alias) and a
 * multi-select field that names one are mirrored; every other entity lives in the store only.
 */
package kd.bos.standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;

final class TableMirror {

    private TableMirror() {
    }

    /** Writes a saved object's row (and its multi-select rows) to the tables its metadata names. */
    static void saved(DynamicObject object) {
        String table = object.getDataEntityType().getAlias();
        if (table != null && !table.isEmpty()) {
            try {
                deleteRow(table, "fid", object.getPkValue());
                insertRow(table, object);
            } catch (RuntimeException e) {
                // another transaction was inserting the row: once it is done (H2 waits for it), the row is replaced
                deleteRow(table, "fid", object.getPkValue());
                insertRow(table, object);
            }
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (!(value instanceof MulBasedataDynamicObjectCollection)) {
                continue;
            }
            String relationTable = relationTable(object, property);
            if (relationTable == null) {
                continue;
            }
            deleteRow(relationTable, "fid", object.getPkValue());
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object ref = row.get("fbasedataid") instanceof DynamicObject
                    ? ((DynamicObject) row.get("fbasedataid")).getPkValue() : row.get("fbasedataid_id");
                if (ref != null) {
                    Database.execute("INSERT INTO " + relationTable + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                        new Object[] {ID.genLongId(), object.getPkValue(), ref});
                }
            }
        }
    }

    /** Removes a deleted object's row (and its multi-select rows) from the tables its metadata names. */
    static void deleted(DynamicObject object) {
        String table = object.getDataEntityType().getAlias();
        if (table != null && !table.isEmpty()) {
            deleteRow(table, "fid", object.getPkValue());
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String relationTable = relationTable(object, property);
            if (relationTable != null) {
                deleteRow(relationTable, "fid", object.getPkValue());
            }
        }
    }

    private static String relationTable(DynamicObject object, IDataEntityProperty property) {
        if (!(property instanceof kd.bos.entity.property.MulBasedataProp)) {
            return null;
        }
        DynamicObjectType itemType = ((kd.bos.entity.property.MulBasedataProp) property).getDynamicCollectionItemPropertyType();
        String table = itemType.getAlias();
        return table == null || table.isEmpty() || table.equals(itemType.getName()) ? null : table;
    }

    private static void deleteRow(String table, String column, Object key) {
        Database.execute("DELETE FROM " + table + " WHERE " + column + " = ?", new Object[] {key});
    }

    /** Inserts the values of the table's columns: fid is the id, fxxx the field xxx (or the field aliased fxxx). */
    private static void insertRow(String table, DynamicObject object) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : columns(table)) {
            Object value = "fid".equals(column) ? object.getPkValue() : value(object, column);
            if (value != null) {
                columns.add(column);
                values.add(value);
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns))
            .append(") VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        Database.execute(sql.append(')').toString(), values.toArray());
    }

    private static Object value(DynamicObject object, String column) {
        IDataEntityProperty field = null;
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (column.equalsIgnoreCase(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).getAlias())
                && !column.equalsIgnoreCase(property.getName())
                || column.equalsIgnoreCase("f" + property.getName())) {
                field = property;
                break;
            }
        }
        if (field == null) {
            return null;
        }
        Object value = object.get(field.getName());
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value instanceof DynamicObjectCollection ? null : value;
    }

    /** The table's column names, lower case; none when the table does not exist. */
    private static List<String> columns(String table) {
        Connection connection = Database.currentConnection();
        List<String> columns = new ArrayList<>();
        try {
            for (String name : new String[] {table, table.toUpperCase(Locale.ROOT)}) {
                try (ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), connection.getSchema(), name, null)) {
                    while (rs.next()) {
                        columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                    }
                }
                if (!columns.isEmpty()) {
                    break;
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException("Columns of " + table + ": " + e.getMessage(), e);
        }
        return columns;
    }
}
