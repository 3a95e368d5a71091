/*
 * Creates blank, unsaved records of the hric_ptplbase entity through the inherited
 * hrBaseServiceHelper.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPlanTempBaseEntityService;

public class PlanTempBaseEntityServiceImpl extends AbstractBaseEntityService implements IPlanTempBaseEntityService {

    public PlanTempBaseEntityServiceImpl() {
        super("hric_ptplbase");
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return hrBaseServiceHelper.generateEmptyDynamicObject();
    }
}
