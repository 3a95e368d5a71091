/*
 * Handles nodes in the new metadata's form item list. Items are read from each business object's
 * form metadata mapping, and every added item is tagged with the new metadata's parent id.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.BizObjectMetaItemInfo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

public class FormMetaNodeHandle extends AbstractNodeHandle {

    private static final Log LOG = LogFactory.getLog(FormMetaNodeHandle.class);

    public FormMetaNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        // Binding itemList here is what lets the inherited add and remove edit the form item list.
        itemList = metaInfoContext.getMidNewMeta().getFormMetaItemList();
    }

    @Override
    protected Map<String, Object> getMetaItem(String node) {
        // ParentId is set after conversion and masking, and only when an item was actually built.
        Map<String, Object> nodeMeta = super.getMetaItem(node);
        if (nodeMeta != null) {
            nodeMeta.put("ParentId", getMetaInfoContext().getMidNewMeta().getParentId());
        }
        return nodeMeta;
    }

    @Override
    protected Map<String, Object> getMetaMapping(BizObjectMetaItemInfo relBizObjMeta) {
        return relBizObjMeta.getFormMetaMapping();
    }

}
