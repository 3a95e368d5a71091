/*
 * Binds the inherited entity service helpers to the hric_verrecord entity and adds no methods of
 * its own.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IVerRecordEntityService;

public class VerRecordEntityServiceImpl extends AbstractBaseEntityService implements IVerRecordEntityService {

    public VerRecordEntityServiceImpl() {
        super("hric_verrecord");
    }
}
