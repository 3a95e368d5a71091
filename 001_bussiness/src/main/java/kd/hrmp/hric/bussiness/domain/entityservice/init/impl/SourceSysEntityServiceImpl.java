/*
 * Binds the inherited entity service helpers to the hric_sourcesys entity and adds no methods of
 * its own.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.ISourceSysEntityService;

public class  SourceSysEntityServiceImpl extends AbstractBaseEntityService implements ISourceSysEntityService {

    public SourceSysEntityServiceImpl() {
        super("hric_sourcesys");
    }
}
