/*
 * Entity service for hric_dtclrlog that deletes logs by their own ids and reads the dtclrst
 * references from the entry rows of logs linked to one data-clear record.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntityService;

public class DataClearLogEntityService extends AbstractBaseEntityService implements IDataClearLogEntityService {

    public DataClearLogEntityService() {
        super("hric_dtclrlog");
    }

    @Override
    public void deleteLogByEntryEntityIdList(List<Long> idList) {
        QFilter qFilter = new QFilter("id", QCP.in, idList);
        deleteByFilter(new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] queryByDataClearId(long id) {
        QFilter qFilter = new QFilter("dtclr", QCP.equals, id);
        // Only entryentity.dtclrst is selected, so the returned objects carry just those entry
        // references for logs whose dtclr equals id.
        return query("entryentity.dtclrst", new QFilter[]{qFilter});
    }
}
