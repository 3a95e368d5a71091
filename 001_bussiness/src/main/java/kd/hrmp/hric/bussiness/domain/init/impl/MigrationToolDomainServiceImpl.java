/*
 * Serves annex initialisation type records for the migration tool by passing each lookup straight
 * to an entity service obtained from ServiceFactory.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.MigrationToolEntityService;
import kd.hrmp.hric.bussiness.domain.init.IMigrationToolDomainService;

public class MigrationToolDomainServiceImpl implements IMigrationToolDomainService {

    /**
     * Fetched once when the instance is built and shared by both lookups.
     */
    private final MigrationToolEntityService migrationToolEntityService = ServiceFactory.getService(MigrationToolEntityService.class);

    @Override
    public DynamicObject getAnnexInitTypeInfo(String entryEntrinitnumber) {
        // Returns the entity service's result unchanged, with no checks of its own.
        return migrationToolEntityService.getAnnexInitTypeInfo(entryEntrinitnumber);
    }

    @Override
    public DynamicObject[] getAllAnnexInitTypeInfo(){
        return migrationToolEntityService.getAllAnnexInitTypeInfo();
    }
}
