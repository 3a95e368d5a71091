/*
 * Contract for fetching chosen fields of records whose ids are given.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IStartUpSchemeEntityService {
    DynamicObject[] querySpecifyFieldsByIds(String fieldStr, Set<Long> idSet);
}
