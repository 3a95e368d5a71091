/*
 * Entity service for hric_clearstrategy that loads one strategy by id. The result carries its
 * business area, sub-area, clear status, keep settings, sequence and the number of its linked
 * dtclr record.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearStrategyEntityService;

public class DataClearStrategyEntityService extends AbstractBaseEntityService implements IDataClearStrategyEntityService {

    private static Log LOG = LogFactory.getLog(DataClearStrategyEntityService.class);

    public DataClearStrategyEntityService() {
        super("hric_clearstrategy");
    }

    @Override
    public DynamicObject queryById(Long id) {
        // dtclr.number reads through the reference, so the caller gets the linked record's number
        // without a second query.
        return queryOne("dtclrstbizarea, dtclrstbizsubarea, clearstatus, keepstrategy, keepday, fseq, dtclr.number",
                new QFilter("id", QCP.equals,  id).toArray());
    }
}
