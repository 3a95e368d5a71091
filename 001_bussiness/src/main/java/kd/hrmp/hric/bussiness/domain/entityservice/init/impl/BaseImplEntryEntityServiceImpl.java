/*
 * Binds the base entity service to the hric_baseimplentry entity; all reads and writes come from
 * AbstractBaseEntityService, and no entity-specific methods are added.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IBaseImplEntryEntityService;

public class BaseImplEntryEntityServiceImpl extends AbstractBaseEntityService implements IBaseImplEntryEntityService {

    private static Log LOG = LogFactory.getLog(BaseImplEntryEntityServiceImpl.class);

    public BaseImplEntryEntityServiceImpl() {
        super("hric_baseimplentry");
    }

}
