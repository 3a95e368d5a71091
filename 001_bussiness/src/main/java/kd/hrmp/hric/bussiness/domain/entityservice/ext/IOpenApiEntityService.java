/*
 * Contract for an entity service that deletes records by number and saves them through a save
 * operation, reporting success as a boolean.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IOpenApiEntityService extends IBaseEntityService{
    /**
     * Re-declared from the base contract so implementers return an empty row for the named entry
     * entity.
     */
    @Override
   DynamicObject generateEmptyEntryDynamicObject(String entryEntity);
    /**
     * 删除数据
     * @param numberSet
     */
    void deleteByNumberSet(Set<String> numberSet);


    /**
     * 调用保存OPENAPI
     * @param openApiDyList
     * @return
     */
    boolean opSave(List<DynamicObject> openApiDyList);
}
