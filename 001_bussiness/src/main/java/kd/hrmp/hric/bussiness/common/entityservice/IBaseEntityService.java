package kd.hrmp.hric.bussiness.common.entityservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 实体服务基础接口：单个实体的查询、保存、删除
 */
public interface IBaseEntityService {

    /**
     * 按条件查询
     */
    DynamicObject[] query(String selectProperties, QFilter[] filters);

    /**
     * 按条件查询并排序
     */
    DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy);

    /**
     * 按主键查询一条
     */
    DynamicObject query(String selectProperties, Object pkId);

    /**
     * 按主键集合查询
     */
    DynamicObject[] query(String selectProperties, Object[] pkIds);

    /**
     * 按条件查询一条
     */
    DynamicObject queryOne(String selectProperties, QFilter[] filters);

    /**
     * 按条件查询排序后的第一条
     */
    DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy);

    /**
     * 按主键查询一条
     */
    DynamicObject queryOne(String selectProperties, Object pkId);

    /**
     * 按主键查询一条平铺数据（只含查询字段）
     */
    DynamicObject queryOriginalOne(String selectProperties, Object pkId);

    /**
     * 按条件查询平铺数据（只含查询字段）
     */
    List<DynamicObject> queryOriginalList(String selectProperties, QFilter[] filters);

    /**
     * 按条件加载完整数据
     */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    /**
     * 按条件查询一条（走缓存）
     */
    DynamicObject getSingleFromCache(String selectProperties, QFilter[] filters);

    /**
     * 按条件查询，以主键为键（走缓存）
     */
    Map<Object, DynamicObject> getMapFromCache(String selectProperties, QFilter[] filters);

    /**
     * 是否存在满足条件的数据
     */
    boolean isExists(QFilter filter);

    /**
     * 新建空数据
     */
    DynamicObject generateEmptyDynamicObject();

    /**
     * 新建空的分录行
     */
    DynamicObject generateEmptyEntryDynamicObject(String entryEntity);

    /**
     * 保存
     */
    void save(DynamicObject dyn);

    /**
     * 批量保存
     */
    void save(DynamicObject[] dyns);

    /**
     * 按条件删除，返回删除条数
     */
    int deleteByFilter(QFilter[] filters);

    /**
     * 按主键删除
     */
    void delete(Object[] pkIds);
}
