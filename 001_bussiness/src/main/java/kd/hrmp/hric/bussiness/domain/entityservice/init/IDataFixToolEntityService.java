/*
 * Marker contract for the data-fix tool entity, adding nothing to the base service.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.hrmp.hric.bussiness.common.entityservice.IBaseEntityService;

public interface IDataFixToolEntityService extends IBaseEntityService {
}
