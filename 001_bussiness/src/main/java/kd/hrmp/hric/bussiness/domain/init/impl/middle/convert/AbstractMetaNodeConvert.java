/*
 * Holds one metadata node, as a mutable key-value map, together with the shared MetaInfoContext,
 * and gives converter subclasses helpers that edit the node in place. The type helpers rewrite the
 * "_Type_" and "Type" entries, and each is replaced only when it exactly equals the given origin
 * type. getNumber finds the node's field number alias through its "Key" entry, or through its "Id"
 * when no key is present.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MidField;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

public abstract class AbstractMetaNodeConvert implements IMetaNodeConvert {
    private Map<String, Object> nodeMap;
    private MetaInfoContext metaInfoContext;

    protected AbstractMetaNodeConvert(Map<String, Object> nodeMap, MetaInfoContext metaInfoContext) {
        this.nodeMap = nodeMap;
        this.metaInfoContext = metaInfoContext;
    }

    public Map<String, Object> getNodeMap() {
        return nodeMap;
    }

    public void setNodeMap(Map<String, Object> nodeMap) {
        this.nodeMap = nodeMap;
    }

    public MetaInfoContext getMetaInfoContext() {
        return this.metaInfoContext;
    }

    /**
     * The two keys are checked independently, so a node that carries both entries has both
     * rewritten.
     */
    protected void tryChangeTypeToTextField(String originType) {
         tryChangeType(originType, "_Type_");
         tryChangeType(originType, "Type");
    }

    protected void tryChangeType(String originType, String treeType) {
         tryChangeType(originType, treeType, MetaNodeConstants.TEXT_FIELD);
    }

    /**
     * Returns true only when a replacement happened. Example: for node {"Type":"A"} and originType
     * "A", "Type" becomes the target type. A missing key never equals originType, so the map stays
     * unchanged and the method returns false.
     */
    protected boolean tryChangeType(String originType, String treeType, String tarType) {
        if (originType.equals(getNodeMap().get(treeType))) {
            getNodeMap().put(treeType, tarType);
            return true;
        }
        return false;
    }

    /**
     * A null or empty "Key" falls through to the id lookup in the new metadata.
     */
    protected String getNumber() {
        String key = (String) getNodeMap().get("Key");
        if (HRStringUtils.isNotEmpty(key)) {
            return getMetaInfoContext().getMidFieldMap().get(key).getNumberAlias();
        }
        String id = (String) getNodeMap().get("Id");
        return getMetaInfoContext().getMidNewMeta().getNumberById(id);
    }

}
