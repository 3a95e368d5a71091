/*
 * Clears async-task records whose task type number is message_notify, inheriting strategy
 * handling, locking and logging from the base classes.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 消息中心数据清理BO
 *
 */
public class MessageDataClearBo extends AbstractAsyncTaskDataClearBo {


    public MessageDataClearBo(DynamicObject dy) {
        super(dy);
    }

    @Override
    protected QFilter getSceneQFilter() {
        return new QFilter("tasktype.number", "=", "message_notify");
    }
}
