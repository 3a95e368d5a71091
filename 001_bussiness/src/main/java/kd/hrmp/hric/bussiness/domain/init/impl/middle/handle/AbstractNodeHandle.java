/*
 * Edits a list of metadata item maps, identified by field number. removeNode drops the items whose
 * "Id" matches a number's mapped id. addNode builds each item from the related business object's
 * mapping, stamps its Id, passes it through the ConvertFactory converter and MaskUtils, and then
 * appends it. The shared MetaInfoContext records ignored nodes and already-handled keys, so later
 * calls skip a failed or repeated node. Subclasses supply itemList and getMetaMapping and may
 * override the two hooks. Both public edit methods return this, so calls can be chained.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MidField;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.convert.ConvertFactory;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.BizObjectMetaItemInfo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.util.MaskUtils;

public abstract class AbstractNodeHandle implements NodeHandle {

    private static final Log LOG = LogFactory.getLog(AbstractNodeHandle.class);

    /**
     * Stays null until a subclass constructor assigns it, and both add and remove change this list
     * in place.
     */
    protected List<Map<String, Object>> itemList;
    private MetaInfoContext metaInfoContext;

    protected AbstractNodeHandle(MetaInfoContext metaInfoContext) {
        this.metaInfoContext = metaInfoContext;
    }

    @Override
    public NodeHandle removeNode(List<String> nodeList) {
        nodeList.forEach(this::removeItemNode);
        return this;
    }

    private void removeItemNode(String node) {
        // The iterator's remove avoids a ConcurrentModificationException, and every matching item
        // is dropped, not only the first.
        for (Iterator<Map<String, Object>> it = getItemList().iterator(); it.hasNext(); ) {
            Map<String, Object> map = it.next();
            if (isRemoveNode(node, map)) {
                it.remove();
            }
        }
    }

    /**
     * A number with no id mapping matches nothing, so nothing is removed.
     */
    protected boolean isRemoveNode(String node, Map<String, Object> map) {
        String id = getMetaInfoContext().getMidNewMeta().getNumberIdMapping().get(node);
        if (HRStringUtils.isEmpty(id)) {
            return false;
        }
        return id.equals(map.get("Id"));
    }

    public List<Map<String, Object>> getItemList() {
        return itemList;
    }

    public MetaInfoContext getMetaInfoContext() {
        return metaInfoContext;
    }

    @Override
    public NodeHandle addNode(List<String> nodeList) {
        nodeList.forEach(this::addMetaNode);
        return this;
    }

    private void addMetaNode(String node) {
        Map<String, Object> metaItem = getMetaItem(node);
        if (metaItem != null) {
            getItemList().add(metaItem);
        }
    }

    /**
     * Returns null when the node is ignored, already handled or absent from the mapping, and
     * addMetaNode then adds nothing. The Id is set before conversion so that a converter's
     * getNumber can fall back to it when "Key" is empty.
     */
    protected Map<String, Object> getMetaItem(String node) {
        Map<String, Object> nodeMeta = getNodeMetaMap(node);
        if (nodeMeta == null) {
            return null;
        }
        nodeMeta.put("Id", getMetaInfoContext().getMidNewMeta().getIdByNumber(node));
        // 转换字段类型
        nodeMeta = ConvertFactory.getConvert(nodeMeta, getMetaInfoContext()).convert();
        // 伪装专属或者isv
        MaskUtils.maskItem(nodeMeta);
        return nodeMeta;
    }

    protected boolean checkBasedataNumber(String node) {
        return getMetaInfoContext().checkBasedataNumber(node);
    }

    /**
     * A basedata field prefers the related basedata's object. When the check fails or that lookup
     * returns null, the field's own entity object is used.
     */
    protected BizObjectMetaItemInfo getRelBizObjMeta(MidField midField) {
        if (checkBasedataNumber(midField.getNumberAlias())) {
            BizObjectMetaItemInfo bizObjectMetaItemInfo = getMetaInfoContext().getBizObjectMeta(midField.getRelationBasedataNumber());
            if (bizObjectMetaItemInfo != null) {
                return bizObjectMetaItemInfo;
            }
        }
        return getMetaInfoContext().getBizObjectMeta(midField.getOwnEntityNumber());
    }

    protected Map<String, Object> getNodeMetaMap(String node) {
        if (getMetaInfoContext().containsIgnoreNode(node)) {
            return null;
        }
        MidField midField = getMetaInfoContext().getMidFieldMap().get(node);
        // 获取该字段属于哪个单据
        BizObjectMetaItemInfo relBizObjMeta = getRelBizObjMeta(midField);
        // 根据子类的不同，获取到单据不同的map
        Map<String, Object> metaMapping = getMetaMapping(relBizObjMeta);
        // The basedata branch looks up the id by numberProp and skips the handled-key check.
        // Example: alias "abc" with numberProp "number" gives FieldName "fhabcu", and any other
        // prop gives "fhabca". A field named "Dept" with nameProp "name" gives "Dept.name".
        // computeIfPresent only updates keys that already exist.
        if (checkBasedataNumber(node)) {
            // 根据字段的numberProp去找number的id
            String id = relBizObjMeta.getNumberIdMapping().get(midField.getNumberProp());
            Map<String, Object> propMap = (Map<String, Object>) metaMapping.get(id);
            if (propMap == null) {
                getMetaInfoContext().addIgnoreNodeSet(node);
                LOG.info("basedate propMap is null, node: {}, midfield: {}", node, midField);
                return null;
            }
            propMap.computeIfPresent("Key", (key, value) -> midField.getNumberAlias());
            propMap.computeIfPresent("Name", (key, value) -> midField.getName() + "." + midField.getNameProp());
            propMap.computeIfPresent("FieldName", (key, value) -> "fh" + midField.getNumberAlias() + ("number".equals(midField.getNumberProp())  ? "u" : "a"));
            return propMap;
        }
        // The handle key joins the class simple name, the node and the id, for example
        // "FormMetaNodeHandle"+"f1"+"9" gives "FormMetaNodeHandlef19". A second request for the
        // same node in the same subclass therefore returns null, while other subclasses keep their
        // own keys.
        String id = relBizObjMeta.getNumberIdMapping().get(midField.getNumber());
        // 重复的单据字段，判断是否在类型内已处理过
        String handleKey = this.getClass().getSimpleName() + node + id;
        if (getMetaInfoContext().getHandleIdSet().contains(handleKey)) {
            return null;
        }
        getMetaInfoContext().getHandleIdSet().add(handleKey);
        Map<String, Object> nodeMap = (Map<String, Object>) metaMapping.get(id);
        nodeMap = getNodeMapAndCheckFieldNameExists(nodeMap, node);
        // Once a node is ignored, later calls stop at the containsIgnoreNode check at the start.
        if (nodeMap == null) {
            // 记录为忽略节点，后续不再处理
            getMetaInfoContext().addIgnoreNodeSet(node);
            LOG.info("basedate propMap is null, node: {}, midfield: {}", node, midField);
            return null;
        }
        addColumnInfo(nodeMap, relBizObjMeta, midField);
        return nodeMap;
    }

    /**
     * The default hook passes the map through unchanged.
     */
    protected Map<String, Object> getNodeMapAndCheckFieldNameExists(Map<String, Object> nodeMap, String node) {
        return nodeMap;
    }

    protected void addColumnInfo(Map<String, Object> nodeMap, BizObjectMetaItemInfo relBizObjMeta, MidField midField) {
        // 更新下Key
        nodeMap.computeIfPresent("Key", (key, value) -> midField.getNumberAlias());
    }

    /**
     * With this empty default, every lookup yields null, so each non-ignored node is recorded as
     * ignored unless a subclass overrides this method.
     */
    protected Map<String, Object> getMetaMapping(BizObjectMetaItemInfo relBizObjMeta) {
        // 默认输出一个空map，防止报错
        return new HashMap<>();
    }


}
