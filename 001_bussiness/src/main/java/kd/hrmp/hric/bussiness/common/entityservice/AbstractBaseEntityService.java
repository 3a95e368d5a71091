/*
 * Base for entity services that are each bound to one entity number at construction. Every
 * IBaseEntityService call is forwarded to an HRBaseServiceHelper built for that entity. Subclasses
 * only supply the entity number; queries, loads, saves and deletes then all target that same
 * entity. A few methods adapt their input or output: primary-key lookups become id filters through
 * idFilter, the original-array query is wrapped as a List, and getMapFromCache builds an ordered
 * map keyed by primary key. The two methods named …FromCache run the same helper queries as
 * queryOne and query.
 */
package kd.hrmp.hric.bussiness.common.entityservice;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 实体服务基类：经 HRBaseServiceHelper 访问构造时给定的实体
 */
public abstract class AbstractBaseEntityService implements IBaseEntityService {

    /**
     * 实体编码
     */
    protected final String entityNumber;

    /**
     * 实体数据服务
     */
    protected final HRBaseServiceHelper hrBaseServiceHelper;

    /**
     * The helper is created once per service instance and kept in a final field. No check is made
     * on entityNumber here.
     */
    protected AbstractBaseEntityService(String entityNumber) {
        this.entityNumber = entityNumber;
        this.hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
    }

    /**
     * The operator is chosen from the argument's runtime type: an Object[] becomes "id in (…)" and
     * anything else becomes "id = value". Example: new Long[]{1L, 2L} is an Object[], so it gets
     * "in". A primitive long[] is not an Object[], so it would be passed with "=".
     */
    private static QFilter[] idFilter(Object pkIds) {
        return new QFilter[] {new QFilter("id", pkIds instanceof Object[] ? "in" : "=", pkIds)};
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return hrBaseServiceHelper.query(selectProperties, filters);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return hrBaseServiceHelper.query(selectProperties, filters, orderBy);
    }

    /**
     * Makes the same helper call as queryOne(String, Object), so the two overloads return the same
     * result.
     */
    @Override
    public DynamicObject query(String selectProperties, Object pkId) {
        return hrBaseServiceHelper.queryOne(selectProperties, pkId);
    }

    @Override
    public DynamicObject[] query(String selectProperties, Object[] pkIds) {
        // pkIds is declared as Object[], so idFilter always produces an "in" filter here.
        return hrBaseServiceHelper.query(selectProperties, idFilter(pkIds));
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return hrBaseServiceHelper.queryOne(selectProperties, filters);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        return hrBaseServiceHelper.queryOne(selectProperties, filters, orderBy);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return hrBaseServiceHelper.queryOne(selectProperties, pkId);
    }

    @Override
    public DynamicObject queryOriginalOne(String selectProperties, Object pkId) {
        // pkId goes through idFilter, so an Object[] argument produces an "in" filter even though
        // only one object is returned.
        return hrBaseServiceHelper.queryOriginalOne(selectProperties, idFilter(pkId));
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectProperties, QFilter[] filters) {
        // Arrays.asList returns a fixed-size list backed by the helper's array. Calling add or
        // remove on it throws UnsupportedOperationException.
        return Arrays.asList(hrBaseServiceHelper.queryOriginalArray(selectProperties, filters));
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return hrBaseServiceHelper.loadDynamicObjectArray(filters);
    }

    @Override
    public DynamicObject getSingleFromCache(String selectProperties, QFilter[] filters) {
        return hrBaseServiceHelper.queryOne(selectProperties, filters);
    }

    @Override
    public Map<Object, DynamicObject> getMapFromCache(String selectProperties, QFilter[] filters) {
        // A LinkedHashMap keeps the row order of the query. If two rows share a primary key, the
        // later row overwrites the earlier one.
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject dyn : hrBaseServiceHelper.query(selectProperties, filters)) {
            result.put(dyn.getPkValue(), dyn);
        }
        return result;
    }

    @Override
    public boolean isExists(QFilter filter) {
        return hrBaseServiceHelper.isExists(filter);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return hrBaseServiceHelper.generateEmptyDynamicObject();
    }

    @Override
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return hrBaseServiceHelper.generateEmptyEntryDynamicObject(entryEntity);
    }

    @Override
    public void save(DynamicObject dyn) {
        hrBaseServiceHelper.saveOne(dyn);
    }

    @Override
    public void save(DynamicObject[] dyns) {
        hrBaseServiceHelper.save(dyns);
    }

    @Override
    public int deleteByFilter(QFilter[] filters) {
        return hrBaseServiceHelper.deleteByFilter(filters);
    }

    @Override
    public void delete(Object[] pkIds) {
        hrBaseServiceHelper.delete(pkIds);
    }
}
