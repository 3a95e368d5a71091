/*
 * Works with intermediate tables whose entity number is passed on each call. Each method builds a
 * new HRBaseServiceHelper bound to midTableNumber, so no state is kept between calls and one
 * instance can serve any table. It offers existence checks, blank record creation and filtered
 * queries with caller-chosen fields.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IMidTableEntityService;

public class MidTableEntityServiceImpl implements IMidTableEntityService {

    @Override
    public boolean isExists(String midTableNumber, QFilter qFilter) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(midTableNumber);
        return hrBaseServiceHelper.isExists(qFilter);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject(String midTableNumber) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(midTableNumber);
        return hrBaseServiceHelper.generateEmptyDynamicObject();
    }

    @Override
    public DynamicObject[] getMidTblData(String midTableNumber, QFilter[] qFilterArr, String selectField) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(midTableNumber);
        return hrBaseServiceHelper.query(selectField, qFilterArr);
    }
}
