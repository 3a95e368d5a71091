/*
 * Builds one combined designer metadata document for the entity types listed under a number. The
 * constructor loads those entity types once. For each one, `generate` fetches the designer
 * metadata of its extension metadata number and appends the `Items` of the `entitytree`,
 * `formmeta` and `entitymeta` nodes into one shared `DesignerMeta`. That accumulator is then
 * serialized to JSON and parsed back into a plain Map. The accumulator is never reset, so a second
 * `generate` call on the same instance appends the same items again. `generateAllMap` instead
 * returns each entity's extension designer metadata unmerged, keyed by entity name.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.util.MetadataUtils;

/**
 * 处理 主控设计器元数据
 */
public class BizDesignerMetaGenerator {
    private static final Log LOG = LogFactory.getLog(BizDesignerMetaGenerator.class);
    private String number;
    /**
     * Replaced in the constructor by the list from MetadataUtils; the initial empty list is only a
     * placeholder.
     */
    private List<MainEntityType> entityTypeList = new ArrayList<>();
    /**
     * Shared accumulator filled by addDesignerMetaInfo; generate serializes whatever it holds at
     * that point.
     */
    private DesignerMeta designerMeta = new DesignerMeta();

    /**
     * 初始化
     */
    public BizDesignerMetaGenerator(String number) {
        this.number = number;
        initEntityTypeList();
    }

    /**
     * 生成
     */
    public Map<String, Object> generate() {
        // Items are appended in entity list order, so the merged lists keep that order per node.
        entityTypeList.forEach(entityType -> addDesignerMetaInfo(entityType));
        try {
            String jsonStr = HRJSONUtils.toString(designerMeta);
            // The JSON round trip yields nested Maps and Lists with keys entitytree, formmeta,
            // entitymeta and ui, each holding an Items list. The ui list is always empty because
            // nothing adds to it.
            return (Map<String, Object>) HRJSONUtils.cast(jsonStr, Map.class);
        } catch (IOException e) {
            LOG.error("json convert error", e);
            throw new KDBizException("jsoNewMetaItemInfon convert error, " + e.getMessage());
        }
    }

    /**
     * 获取所有的大map
     */
    public Map<String, Map<String, Object>> generateAllMap() {
        Map<String, Map<String, Object>> map= Maps.newHashMap();
        // Keys are entity names; two entity types with the same name leave only the later one's
        // metadata.
        entityTypeList.forEach(entityType -> map.put(entityType.getName(), getExtDesignerMeta(entityType.getName())));
        return map;
    }

    /**
     * 添加 中间表内的 元数据信息
     */
    private void addDesignerMetaInfo(MainEntityType entityType) {
        // The entity's own name is first mapped to its extension metadata number, and that
        // number's designer metadata is read.
        Map<String, Object> designerMetadataMap = getExtDesignerMeta(entityType.getName());
        designerMeta.entitytree.items.addAll(getItems(designerMetadataMap, "entitytree"));
        designerMeta.formmeta.items.addAll(getItems(designerMetadataMap, "formmeta"));
        designerMeta.entitymeta.items.addAll(getItems(designerMetadataMap, "entitymeta"));
    }

    /**
     * 获取 扩展元数据的设计器元数据
     */
    private Map<String, Object> getExtDesignerMeta(final String number) {
        String extMetaNumber = MetadataUtils.getExtMetaNumber(number);
        return MetadataUtils.getDesignerMetadata(extMetaNumber);
    }

    /**
     * Returns an empty list when the metadata map is null, the node key is absent, or the node has
     * no Items entry. A node value that is not a Map, or Items that is not a Collection, fails
     * with ClassCastException.
     */
    private Collection<? extends Map<String, Object>> getItems(Map<String, Object> designerMetadataMap, String entitymeta) {
        return (Collection) Optional.ofNullable(designerMetadataMap)
                .map(it -> it.get(entitymeta))
                .map(it -> ((Map<String, Object>) it).get("Items"))
                .orElseGet(() -> new ArrayList<>());
    }

    private void initEntityTypeList() {
        entityTypeList = MetadataUtils.getEntityTypeList(number);
    }

    /**
     * The getters define the JSON keys of the serialized form, which is what gives generate its
     * lowercase node names.
     */
    private static class DesignerMeta {
        private Node entitytree = new Node();
        private Node formmeta = new Node();
        private Node entitymeta = new Node();
        private Node ui = new Node();

        public Node getEntitytree() {
            return entitytree;
        }

        public void setEntitytree(Node entitytree) {
            this.entitytree = entitytree;
        }

        public Node getFormmeta() {
            return formmeta;
        }

        public void setFormmeta(Node formmeta) {
            this.formmeta = formmeta;
        }

        public Node getEntitymeta() {
            return entitymeta;
        }

        public void setEntitymeta(Node entitymeta) {
            this.entitymeta = entitymeta;
        }

        public Node getUi() {
            return ui;
        }

        public void setUi(Node ui) {
            this.ui = ui;
        }
    }


    private static class Node {
        /**
         * Makes the list serialize under the key "Items", matching the key getItems reads from the
         * source metadata.
         */
        @JsonProperty("Items")
        private List<Map<String, Object>> items = new ArrayList<>();

        public List<Map<String, Object>> getItems() {
            return items;
        }

    }
}
