package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @Description 中间表相关表
 */
public interface IMidTableEntityService {

    /**
     * 根据过滤条件查询中间表数据是否存在
     * @param midTableNumber 中间表编码
     * @param filter 过滤条件
     * @return true-存在符合条件的数据 false-不存在
     */
    boolean isExists(final String midTableNumber, final QFilter filter);

    /**
     * 根据中间表返回空数据
     * @param midTableNumber 中间表编码
     * @return 中间表对应的bos实体
     */
    DynamicObject generateEmptyDynamicObject(final String midTableNumber);

    /**
     * 根据中间表编码、查询条件以及指定的返回参数返回对象集合
     * @param midTableNumber 中间表编码
     * @param filters 查询条件
     * @param selectFields 指定的返回参数
     * @return bos的实体集合
     */
    DynamicObject[] getMidTblData(final String midTableNumber, final QFilter[] filters, final String selectFields);

}
