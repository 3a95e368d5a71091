/*
 * Queries data copy trigger records, returning only the requested fields for a set of ids.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IStartUpSchemeEntityService;

public class StartUpSchemeEntityServiceImpl extends AbstractBaseEntityService implements IStartUpSchemeEntityService {

    public StartUpSchemeEntityServiceImpl() {
        // Binds the inherited helper to the data copy trigger entity, so queries from this class
        // read that entity.
        super("isc_data_copy_trigger");
    }

    @Override
    public DynamicObject[] querySpecifyFieldsByIds(String fieldStr, Set<Long> idSet) {
        // fieldStr is passed straight through as the select list, so it must name fields of the
        // bound entity.
        QFilter qFilter = new QFilter("id", "in",idSet);
        return hrBaseServiceHelper.query(fieldStr,qFilter.toArray());
    }

}
