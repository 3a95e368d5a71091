/*
 * Entity service for hric_dtclrst that bulk-deletes rows by their dtclrst reference.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntryEntityService;

public class DataClearLogEntryEntityServiceImpl extends AbstractBaseEntityService implements IDataClearLogEntryEntityService {
    public DataClearLogEntryEntityServiceImpl() {
        super("hric_dtclrst");
    }


    @Override
    public void deleteByDataClearEntryIdList(List<Long> idList) {
        // The filter is on the dtclrst field, not on id, so the list holds referenced ids, and
        // every row pointing to any of them is removed.
        QFilter qFilter = new QFilter("dtclrst", QCP.in, idList);

        deleteByFilter(new QFilter[]{qFilter});
    }
}
