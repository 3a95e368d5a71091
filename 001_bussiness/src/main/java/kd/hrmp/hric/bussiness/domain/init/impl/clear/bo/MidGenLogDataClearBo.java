/*
 * Limits the shared async-task clearing to tasks whose type number is midtable_generate; the base
 * class does everything else.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MidGenLogDataClearBo extends AbstractAsyncTaskDataClearBo{
    public MidGenLogDataClearBo(DynamicObject dy) {
        super(dy);
    }

    @Override
    protected QFilter getSceneQFilter() {
        return new QFilter("tasktype.number", "=", "midtable_generate");
    }
}
