/*
 * Binds the base entity service to the hric_datafixtool entity, adding nothing to the inherited
 * operations.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixToolEntityService;

public class DataFixToolEntityServiceImpl extends AbstractBaseEntityService implements IDataFixToolEntityService {
    public DataFixToolEntityServiceImpl() {
        super("hric_datafixtool");
    }
}
