/*
 * Gives every metadata clear strategy the same fixed localized message.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.msg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class MetadataAbstractDataClearStrategyMsgBo extends AbstractDataClearStrategyMsgBo{
    public MetadataAbstractDataClearStrategyMsgBo(DynamicObject clearStrategy) {
        super(clearStrategy);
    }

    /**
     * None of the strategy row's fields are read here, so the keep-time and status helpers go
     * unused.
     */
    @Override
    public String buildMsg() {
        return ResManager.loadKDString("清理", "MetadataDataClearStrategyMsgBo_1", "hrmp-hric-business", new Object[0]);
    }
}
