/*
 * Queries service flow records, returning only the requested fields for a set of ids.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IServiceFlowEntityService;

public class ServiceFlowEntityServiceImpl extends AbstractBaseEntityService implements IServiceFlowEntityService {

    public ServiceFlowEntityServiceImpl() {
        // Binds the inherited helper to the service flow entity, so queries from this class read
        // that entity.
        super("isc_service_flow");
    }

    @Override
    public DynamicObject[] querySpecifyFieldsByIds(String fieldStr, Set<Long> idSet) {
        // fieldStr is passed straight through as the select list, so it must name fields of the
        // bound entity.
        QFilter qFilter = new QFilter("id", "in",idSet);
        return hrBaseServiceHelper.query(fieldStr, qFilter.toArray());
    }

}
