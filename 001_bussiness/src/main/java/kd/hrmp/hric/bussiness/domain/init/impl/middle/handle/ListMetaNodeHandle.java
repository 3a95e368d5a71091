/*
 * Builds list-view column nodes for the new metadata from its form and entity field nodes. On
 * construction it finds the highest Index among the existing list columns. It also builds a map
 * from field key to display name, where each date or time range field gets a start name and an
 * extra entry for its end key. addNode and removeNode first expand the requested keys so each
 * range start key is followed by its end key, then pass the result to the base handler.
 * getMetaItem builds one column map, and isRemoveNode matches an existing column by its
 * ListFieldId.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.list.SeqColumnType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

/**
 * 列表节点数据处理
 *
 */
public class ListMetaNodeHandle extends AbstractNodeHandle {
    private static final String END_DATE_FIELD_KEY = "EndDateFieldKey";
    private static final String NAME = "Name";
    private static final String KEY = "Key";
    private static final String TYPE = "_Type_";
    /**
     * Field key to column display name. Holds every form meta Key plus the end key of each range
     * field; getMetaItem returns null for any key not in here.
     */
    private Map<String, String> keyNameMapping = new HashMap<>();
    // key start key, value endDateKey
    private Map<String, String> startEndMapping = new HashMap<>();
    /**
     * Highest column Index used so far. getMetaIndex increments it before each use, so new indexes
     * continue after the existing columns.
     */
    private int maxIndex = 0;

    public ListMetaNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        // The item list must be set before initMaxIndex, which scans getItemList.
        this.itemList = metaInfoContext.getMidNewMeta().getListMetaItemList();
        initMaxIndex();
        initKeyNameMapping();
    }

    private void initMaxIndex() {
        for (Map<String, Object> map : getItemList()) {
            // A column with no Index counts as 0; the cast expects an Integer value.
            int index = map.get("Index") == null ? 0 : (int) map.get("Index");
            maxIndex = maxIndex < index ? index : maxIndex;
        }
    }

    /**
     * Range entries are collected from entity meta before the form loop runs, because that loop
     * uses startEndMapping to decide which keys get the start suffix. The maps are never cleared,
     * so calling this again (as addNode does) only adds or overwrites entries.
     */
    private void initKeyNameMapping() {
        // 处理字段key -> name 映射
        // 处理流水页签/单据头 日期范围字段
        getMetaInfoContext().getMidNewMeta().getEntityMetaItemList()
                .forEach(it -> {
                    if (isDateRangeField(it)) {
                        // Example: a range field named Period with end key periodend maps
                        // periodend to "Period" plus the end suffix.
                        keyNameMapping.put(it.get(END_DATE_FIELD_KEY).toString(), it.get(NAME).toString() + getEndSuffix());
                        // 日期范围字段开始名称要改
                        startEndMapping.put(it.get(KEY).toString(), it.get(END_DATE_FIELD_KEY).toString());
                    }
                });

        getMetaInfoContext().getMidNewMeta().getFormMetaItemList()
                .forEach(it -> {
                    if (startEndMapping.containsKey(it.get(KEY).toString())) {
                        // A range start key gets its Name plus the start suffix; every other form
                        // key keeps its plain Name.
                        keyNameMapping.put((String) it.get(KEY), it.get(NAME) + getStartSuffix());
                    } else {
                        keyNameMapping.put((String) it.get(KEY), (String) it.get(NAME));
                    }
                });
    }

    private String getStartSuffix() {
        return ResManager.loadKDString(".开始", "ListMetaNodeHandle_0", "hrmp-hric-business");
    }

    private String getEndSuffix() {
        return ResManager.loadKDString(".结束", "ListMetaNodeHandle_1", "hrmp-hric-business");
    }


    /**
     * Expands the keys first, so removing a range start column also removes its end column.
     */
    @Override
    public NodeHandle removeNode(List<String> nodeList) {
        return super.removeNode(getNeedGenNodeList(nodeList));
    }

    /**
     * 当前字段是否是时间范围字段
     *
     */
    private boolean isDateRangeField(Map<String, Object> map) {
        // True when the map's _Type_ entry is DateRangeField or TimeRangeField. The count is at
        // most 1, since a map holds one entry per key.
        long count = map.entrySet().stream().filter(e -> HRStringUtils.equals(e.getKey(), TYPE))
                .filter(e -> HRStringUtils.equals(e.getValue().toString(), "DateRangeField") || HRStringUtils.equals(e.getValue().toString(), "TimeRangeField")).count();

        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the key-name map before adding, so fields present in the entity and form lists at
     * this time get names.
     */
    @Override
    public NodeHandle addNode(List<String> nodeList) {
        initKeyNameMapping();
        return super.addNode(getNeedGenNodeList(nodeList));
    }

    /**
     * 获取需要生成的节点集合
     *
     */
    private List<String> getNeedGenNodeList(List<String> nodeList) {
        // Works on a copy, so the caller's list is unchanged. Each end key is inserted right after
        // the first position of its start key; example: [a, s, b] with s mapped to e becomes [a,
        // s, e, b].
        List<String> needGenNodeList = Lists.newArrayList(nodeList);
        // 处理日期范围字段，在index +1 加结束
        for (Map.Entry<String, String> entry : startEndMapping.entrySet()) {
            if (needGenNodeList.contains(entry.getKey())) {
                needGenNodeList.add(needGenNodeList.indexOf(entry.getKey()) + 1, entry.getValue());
            }
        }
        return needGenNodeList;
    }

    /**
     * Matches on ListFieldId, which getMetaItem fills with the field key.
     */
    @Override
    protected boolean isRemoveNode(String node, Map<String, Object> map) {
        return node.equals(map.get("ListFieldId"));
    }

    /**
     * Returns null for unknown keys. Otherwise returns a gridview column that is not sortable and
     * not a sequence column, named from keyNameMapping and given a fresh string Id.
     */
    @Override
    protected Map<String, Object> getMetaItem(String node) {
        if (!keyNameMapping.containsKey(node)) {
            return null;
        }
        Map<String, Object> nodeMeta = new LinkedHashMap<>();
        nodeMeta.put("ParentId", "gridview");
        nodeMeta.put(TYPE, "ListColumnAp");
        nodeMeta.put(NAME, getNodeName(node));
        nodeMeta.put("Order", "NotOrder");
        nodeMeta.put("SeqColumnType", SeqColumnType.NotSeq.name());
        // 序号
        nodeMeta.put("Index", getMetaIndex());
        nodeMeta.put("ListFieldId", getFieldId(node));
        nodeMeta.put("ColumnOrderAndFilter", true);
        nodeMeta.put("Id", generateListId());
        // getMetaIndex runs a second time here, so the Key number is one above Index. With
        // maxIndex 5 the column gets Index 6 and Key listcolumnap7, and maxIndex ends at 7.
        nodeMeta.put("Key", getListKey());
        return nodeMeta;
    }

    private String getListKey() {
        return "listcolumnap" + getMetaIndex();
    }

    private String generateListId() {
        return ID.genStringId();
    }

    private String getFieldId(String node) {
        return node;
    }

    private int getMetaIndex() {
        this.maxIndex++;
        return this.maxIndex;
    }

    private String getNodeName(String node) {
        return keyNameMapping.get(node);
    }
}
