/*
 * Passes the hric_publicparameter entity name to the shared base entity service through its
 * constructor and adds no methods of its own.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.ICooperativeEntityService;

public class CooperativeEntityServiceImpl extends AbstractBaseEntityService implements ICooperativeEntityService {

    public CooperativeEntityServiceImpl() {
        super("hric_publicparameter");
    }
}
