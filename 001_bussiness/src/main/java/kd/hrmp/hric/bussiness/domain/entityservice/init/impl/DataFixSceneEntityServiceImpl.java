/*
 * Binds the base entity service to the hric_datafixscene entity; every operation it offers is
 * inherited, and it has no methods of its own.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixSceneEntityService;

public class DataFixSceneEntityServiceImpl extends AbstractBaseEntityService implements IDataFixSceneEntityService {

    public DataFixSceneEntityServiceImpl() {
        super("hric_datafixscene");
    }
}
