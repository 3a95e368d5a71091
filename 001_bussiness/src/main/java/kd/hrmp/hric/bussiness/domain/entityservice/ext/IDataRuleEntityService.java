/*
 * Declares the lookup that turns an entity name into a data-permission query filter.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext;

import kd.bos.orm.query.QFilter;

public interface IDataRuleEntityService {
    QFilter getDataRuleQFilter(String entityName);
}
