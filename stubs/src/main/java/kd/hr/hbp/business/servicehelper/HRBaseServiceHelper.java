/*
 * Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper, written from this project's callers.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Rows;

/** Data access for one entity, the HR base layer's way; the stand-in reads and writes the one in-memory store. */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private static QFilter[] filters(QFilter... filters) {
        return filters;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        EntityType entryType = EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entryKey);
        Object property = EntityMetadataCache.getDataEntityType(entityName).getProperties().get(entryKey);
        if (entryType == null && property instanceof kd.bos.entity.property.MulBasedataProp) {
            // a row of a multi-select field is made the same way as an entry row
            return new DynamicObject(((kd.bos.entity.property.MulBasedataProp) property).getDynamicCollectionItemPropertyType());
        }
        if (entryType == null) {
            throw new KDBizException("No entry \"" + entryKey + "\" in \"" + entityName + "\".");
        }
        return new DynamicObject(entryType);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return DataStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * selectFields is ignored in this stub, so each row is the whole stored object; the platform's
     * query returns only the selected fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Rows.order(DataStore.find(entityName, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Rows.order(DataStore.find(entityName, filters), orderBy);
        return rows.subList(0, Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields) {
        DynamicObject[] rows = query(selectFields, null);
        return rows.length == 0 ? null : rows[0];
    }

    /** The one object the filters match (the first, when several do), or null. */
    public DynamicObject queryOne(QFilter[] filters) {
        DynamicObject[] rows = query(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.get(entityName, pk);
    }

    /**
     * This stub ignores selectFields and returns the whole stored object, while the platform fills
     * in only the selected fields.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return DataStore.get(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, filters(filter));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(selectFields, filters, orderBy, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Rows.project(DataStore.find(entityName, filters), selectFields, entityName).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, filters(new QFilter("id", "=", pk)));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(filters(filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = DataStore.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.get(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return query(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(filters(new QFilter("id", "in", pks)));
    }

    public boolean isExists(QFilter filter) {
        return isExists(filters(filter));
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }

    public boolean isExists(Object pk) {
        return DataStore.get(entityName, pk) != null;
    }

    public int count(String selectFields, QFilter[] filters) {
        return DataStore.find(entityName, filters).size();
    }

    public Object[] save(DynamicObject[] objects) {
        DataStore.save(objects);
        return objects;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        return DataStore.save(object)[0];
    }

    public Object update(DynamicObject[] objects) {
        return save(objects);
    }

    public Object updateOne(DynamicObject object) {
        return saveOne(object);
    }

    public void updateDatas(DynamicObject[] objects) {
        save(objects);
    }

    public void delete(Object[] pks) {
        DataStore.deleteByIds(entityName, pks);
    }

    public void deleteOne(Object pk) {
        DataStore.deleteByIds(entityName, pk);
    }

    public int deleteByFilter(QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
