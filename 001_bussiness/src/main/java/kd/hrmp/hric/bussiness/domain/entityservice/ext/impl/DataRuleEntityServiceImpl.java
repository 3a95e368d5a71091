/*
 * Builds the current user's data-permission filter for an entity by delegating to a remote
 * permission service.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext.impl;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IDataRuleEntityService;

public class DataRuleEntityServiceImpl implements IDataRuleEntityService {
    @Override
    public QFilter getDataRuleQFilter(String entityName) {
        // Passes the current user id, two fixed identifiers, the entity name and an empty
        // parameter map, then casts the returned object to a query filter.
        return (QFilter) DispatchServiceHelper.invokeBizService("hrmp","hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[]{RequestContext.get().getCurrUserId(),"22/9TRQ536NA",entityName,"47150e89000000ac",new HashMap<>()});
    }

}
