/*
 * Handles the entity tree items of the new middle metadata. It maps them with the related business
 * object's entity tree mapping and otherwise relies on the base handle.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import java.util.Map;

import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.BizObjectMetaItemInfo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

public class EntityTreeNodeHandle extends AbstractNodeHandle {
    public EntityTreeNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        itemList = metaInfoContext.getMidNewMeta().getEntityTreeList();
    }

    @Override
    protected Map<String, Object> getMetaMapping(BizObjectMetaItemInfo relBizObjMeta) {
        return relBizObjMeta.getEntityTreeMapping();
    }
}
