/*
 * Binds the inherited entity service helpers to the hric_promptbox entity and adds no methods of
 * its own.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPromptboxEntityService;

public class PromptboxEntityServiceImpl extends AbstractBaseEntityService implements IPromptboxEntityService {

    public PromptboxEntityServiceImpl() {
        super("hric_promptbox");
    }
}
