/*
 * Entity service for hric_bizparams that looks up one parameter record by its number.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitBizParamsEntityService;

public class InitBizParamsEntityServiceImpl extends AbstractBaseEntityService implements IInitBizParamsEntityService {

    private static final String SELECT_VALUE = "paramtype,checkboxfield,mulcombofield,textfield";
    public InitBizParamsEntityServiceImpl() {
        super("hric_bizparams");
    }

    @Override
    public DynamicObject queryByNumber(String number) {
        // Only paramtype and the three value fields listed in SELECT_VALUE are selected for the
        // row whose number matches.
        return queryOne(SELECT_VALUE, new QFilter("number",QCP.equals,number).toArray());
    }
}
