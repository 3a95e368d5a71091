/*
 * Reads migration tool records of hric_migrationtools. One method loads a fixed field set for a
 * single record matched by number. The other reads the entityobject field of every record. Both go
 * through hrBaseServiceHelper's original-value queries rather than the inherited query methods.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.MigrationToolEntityService;

public class MigrationToolEntityServiceImpl extends AbstractBaseEntityService implements MigrationToolEntityService {

    public MigrationToolEntityServiceImpl() {
        super("hric_migrationtools");
    }


    /**
     * Field list for getAnnexInitTypeInfo, covering transfer and ensemble settings, the data
     * integration scheme, the API fields and the unique field.
     */
    private static final String SELECT_FIELDS = "id,isensemble,transfertype,implementname,personservertype,bizdataservertype,ensembletype,discheme,personapi,bizapi,dischemenumber,uniquefield";

    /**
     * 根据number获取底层实体信息
     * @param number number
     * @return DynamicObject
     */
    @Override
    public DynamicObject getAnnexInitTypeInfo(String number) {
        // Matches on the exact number and returns a single record with the SELECT_FIELDS values.
        return hrBaseServiceHelper.queryOriginalOne(SELECT_FIELDS, new QFilter("number", "=", number).toArray());
    }

    /**
     *  获取所有底层实体信息
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] getAllAnnexInitTypeInfo() {
        // A null filter means no condition, so every record is read, but only its entityobject
        // field; an empty result becomes a zero-length array.
        DynamicObject[] dys =  hrBaseServiceHelper.queryOriginalArray("entityobject",null);
        if (ObjectUtils.isEmpty(dys)) {
            return new DynamicObject[0];
        }
        return dys;
    }
}
