/*
 * Exposes the base service's empty dynamic-object factory for plan-template base data.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IPlanTempBaseEntityService extends IBaseEntityService {

    /**
     * Re-declared here without changing its signature.
     */
    @Override
    DynamicObject generateEmptyDynamicObject();
}
