/*
 * Resolves a configuration object for an entity code by creating a WriteServiceHelper for that
 * code and returning its getWriteServiceDynamicObject result, instead of querying the
 * hric_micconfig entity directly.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IMicConfigEntityService;
import kd.hrmp.hric.bussiness.service.WriteServiceHelper;

public class MicConfigEntityServiceImpl extends AbstractBaseEntityService implements IMicConfigEntityService {

    public MicConfigEntityServiceImpl() {
        super("hric_micconfig");
    }

    @Override
    public DynamicObject getMicConfigByEntityCode(String selectProperties, String entityCode) {
        return new  WriteServiceHelper(entityCode).getWriteServiceDynamicObject();
    }
}
