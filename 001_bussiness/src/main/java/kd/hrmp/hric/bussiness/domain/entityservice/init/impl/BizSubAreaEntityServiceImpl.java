/*
 * Binds the base entity service to the hric_bizsubarea entity with no methods of its own.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IBizSubAreaEntityService;

public class BizSubAreaEntityServiceImpl extends AbstractBaseEntityService implements IBizSubAreaEntityService {

    private static Log LOG = LogFactory.getLog(BizSubAreaEntityServiceImpl.class);

    /**
     * Protected, so only this package or a subclass can create an instance.
     */
    protected BizSubAreaEntityServiceImpl() {
        super("hric_bizsubarea");
    }
}
