/*
 * Node handler over the UI items under the businessap control of the new metadata. Adding is a
 * no-op that returns this handler; all other behavior comes from AbstractNodeHandle.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import java.util.List;

import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

/**
 * UI设计节点数据处理
 *
 */
public class UiNodeHandle extends AbstractNodeHandle {

    public UiNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        this.itemList = metaInfoContext.getMidNewMeta().getUiItemList();
    }

    @Override
    public NodeHandle addNode(List<String> nodeList) {
        return this;
    }

}
