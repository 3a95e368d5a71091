/*
 * Parses one metadata document, a map of sections that each hold an Items list, into the node
 * lists the handlers use. The constructor reads the entity tree, form meta and entity meta
 * sections. It also reads the UI items under the businessap form node and the list columns of the
 * first form node. It then builds Id and Key maps from the form nodes and a TableInfo from the
 * first entity node. Subclasses call addRangeNumberIdMapping after their own setup; where a
 * section exists, its lists are the document's own, so changes to them change the document.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.info;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.TableInfo;

/**
 * 节点信息基类
 *
 */
public class MetaItemInfo {
    private Map<String, Object> metaContext;
    private List<Map<String, Object>> entityTreeList;
    private List<Map<String, Object>> entityMetaItemList;
    private List<Map<String, Object>> formMetaItemList;
    private List<Map<String, Object>> uiItemList;
    private List<Map<String, Object>> listMetaItemList;
    private Map<String, String> idNumberMapping;
    private Map<String, String> numberIdMapping;
    /**
     * Null when the entity meta list is empty.
     */
    private TableInfo tableInfo;

    /**
     * The lists are read before the mappings because both mapping steps iterate them.
     */
    public MetaItemInfo(Map<String, Object> metaContext) {
        this.metaContext = metaContext;
        this.entityTreeList = getMetaItemList(metaContext, "entitytree");
        this.formMetaItemList = getMetaItemList(metaContext, "formmeta");
        this.entityMetaItemList = getMetaItemList(metaContext, "entitymeta");
        this.uiItemList = getUiModelList(metaContext, "businessap");
        this.listMetaItemList = getListMetaItemList(metaContext);

        initIdAndNumberMapping();
        initEntityInfo();
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    /**
     * 初始化实体信息
     */
    private void initEntityInfo() {
        if (!CollectionUtils.isEmpty(entityMetaItemList)) {
            // The first entity meta node supplies the entity number, table name and dbRoute for
            // TableInfo.
            Map<String, Object> nodeMap = entityMetaItemList.get(0);
            String entityNumber = (String) nodeMap.get("Key");
            String tableName = (String) nodeMap.get("TableName");
            String dbRoute = (String) nodeMap.get("dbRoute");
            tableInfo = new TableInfo(tableName, dbRoute, entityNumber);
        }
    }

    /**
     * 补充日期范围字段的 number -> id 映射
     */
    protected void addRangeNumberIdMapping() {
        // For each key in RANGE_KEY_SET, maps that key's value in a node to the Id of the field
        // node holding it, so a range part resolves to its owning field. A value repeated across
        // nodes keeps the last Id.
        entityMetaItemList.forEach(nodeInfo -> {
            MetaNodeConstants.RANGE_KEY_SET.forEach(it -> {
                String value = (String) nodeInfo.get(it);
                if (HRStringUtils.isNotEmpty(value)) {
                    getNumberIdMapping().put(value, (String) nodeInfo.get("Id"));
                }
            });
        });
    }

    /**
     * A missing section, or one without Items, yields a new empty list that is not stored back
     * into metaContext.
     */
    private List<Map<String, Object>> getMetaItemList(Map<String, Object> metaContext, String entitytree) {
        return Optional.ofNullable(metaContext)
                .map(it -> it.get(entitytree))
                .map(it -> (List<Map<String, Object>>) ((Map<String, Object>) it).get("Items"))
                .orElseGet(() -> Lists.newArrayList());
    }

    /**
     * 获取列表列集合
     * listmeta
     *
     */
    private List<Map<String, Object>> getListMetaItemList(Map<String, Object> metaContext) {
        // Path: formmeta, Items, first item, ListMeta, Items. Any missing step, or an empty form
        // list, gives a new empty list.
        return Optional.ofNullable(metaContext)
                .map(it -> (Map<String, Object>) it.get("formmeta"))
                .map(it -> (List<Map<String, Object>>) it.get("Items"))
                .filter(Objects::nonNull)
                .filter(it -> !it.isEmpty())
                .map(it -> it.get(0))
                .map(it -> (Map<String, Object>) it.get("ListMeta"))
                .map(it -> (List<Map<String, Object>>) it.get("Items"))
                .orElseGet(() -> Lists.newArrayList());
    }

    /**
     * 初始化 ID和number映射关系
     */
    private void initIdAndNumberMapping() {
        // Form nodes give Id-to-Key and Key-to-Id maps; a repeated Key keeps the last Id.
        this.idNumberMapping = Maps.newHashMapWithExpectedSize(formMetaItemList.size());
        this.numberIdMapping = Maps.newHashMapWithExpectedSize(formMetaItemList.size());
        formMetaItemList.forEach(it -> {
            idNumberMapping.put((String) it.get("Id"), (String) it.get("Key"));
            numberIdMapping.put((String) it.get("Key"), (String) it.get("Id"));
        });
    }

    public List<Map<String, Object>> getEntityTreeList() {
        return entityTreeList;
    }

    public List<Map<String, Object>> getEntityMetaItemList() {
        return entityMetaItemList;
    }

    public List<Map<String, Object>> getFormMetaItemList() {
        return formMetaItemList;
    }

    public List<Map<String, Object>> getUiItemList() {
        return uiItemList;
    }

    /**
     * 获取ui下ap集合
     *
     */
    private List<Map<String, Object>> getUiModelList(Map<String, Object> newContent, final String businessapId) {
        // First finds the Id of the form node whose Key equals businessapId; if there is none,
        // apId is the empty string.
        String apId = Optional.ofNullable(newContent)
                .map(it -> (Map<String, Object>) it.get("formmeta"))
                .map(it -> (List<Map<String, Object>>) it.get("Items"))
                .map(it -> {
                    for (Map<String, Object> objectMap : it) {
                        if (businessapId.equals(objectMap.get("Key"))) {
                            return (String) objectMap.get("Id");
                        }
                    }
                    return null;
                })
                .orElse("");

        // Then picks the first ui item whose "ui" value equals apId. An item without "ui" counts
        // as empty, so it matches when apId is empty.
        return Optional.ofNullable(newContent)
                .map(it -> (Map<String, Object>) it.get("ui"))
                .map(it -> (List<Map<String, Object>>) it.get("Items"))
                .map(it -> {
                    for (Map<String, Object> objectMap : it) {
                        if (objectMap.getOrDefault("ui", "").equals(apId)) {
                            List<Map<String, Object>> itemList = ((List<Map<String, Object>>) objectMap.get("Items"));
                            // Stores an empty list on the item when Items is missing, so nodes
                            // added to the returned list end up in the document.
                            if (itemList == null) {
                                objectMap.put("Items", new ArrayList<Map<String, Object>>());
                            }
                            return (List<Map<String, Object>>) objectMap.get("Items");
                        }
                    }
                    // When no UI item matches, the result is a detached empty list.
                    return Lists.<Map<String, Object>>newArrayList();
                })
                .orElseGet(() -> Lists.newArrayList());
    }

    public Map<String, Object> getMetaContext() {
        return metaContext;
    }

    public Map<String, String> getIdNumberMapping() {
        return idNumberMapping;
    }

    public Map<String, String> getNumberIdMapping() {
        return numberIdMapping;
    }

    public List<Map<String, Object>> getListMetaItemList() {
        return listMetaItemList;
    }
}
