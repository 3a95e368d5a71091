/*
 * Contract returning one DynamicObject for an entity number, or a DynamicObject array from a
 * no-argument call.
 */
package kd.hrmp.hric.bussiness.domain.init;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMigrationToolDomainService {
    DynamicObject getAnnexInitTypeInfo(String entityNumber);

    DynamicObject[] getAllAnnexInitTypeInfo();
}
