/*
 * Reads hric_initimpllog rows for a set of implementation ids within the plan that a given task
 * belongs to, returning their initdate, userfield and initimplid.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplInitLogEntityService;

public class ImplInitLogEntityServiceImpl extends AbstractBaseEntityService implements IImplInitLogEntityService {

    public ImplInitLogEntityServiceImpl() {
        super("hric_initimpllog");
    }

    @Override
    public DynamicObject[] getImplLogByPlanAndImplIdList(DynamicObject task, List<Long> implIdList) {
        // The task must carry a loaded belongplan reference; its id becomes the initplanid filter,
        // which is joined with AND to the id list filter.
        QFilter qFilter = new QFilter("initimplid", QCP.in, implIdList).and(new QFilter("initplanid", QCP.equals,
                task.getDynamicObject("belongplan").getLong("id")));
        return query("initdate,userfield,initimplid", qFilter.toArray());
    }
}
