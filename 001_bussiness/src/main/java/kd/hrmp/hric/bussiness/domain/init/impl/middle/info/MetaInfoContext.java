/*
 * Shared state for converting related business objects' metadata into the new metadata. The
 * constructor wraps each related object's raw metadata in a BizObjectMetaItemInfo keyed by entity
 * name and wraps the new metadata in a NewMetaItemInfo. It also keeps the middle-field map.
 * Handlers read these wrappers and record processed Ids, nodes to skip and main-table columns to
 * drop in the sets held here.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.info;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MidField;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.TableInfoHelper;

/**
 * 元数据转换上下文
 *
 */
public class MetaInfoContext {
    /**
     * Entity name to its wrapped metadata, filled once in the constructor.
     */
    private Map<String, BizObjectMetaItemInfo> relationMetaInfoMap = new HashMap<>();
    private NewMetaItemInfo midNewMeta;
    private Map<String, MidField> midFieldMap;
    /**
     * 已处理的标识集合
     */
    private Set<String> handleIdSet = Sets.newHashSet();
    /**
     * 转化过程中要忽略的节点
     */
    private Set<String> ignoreNodeSet = Sets.newHashSet();
    /**
     * Filled by MysqlRowSizeLimitHandle with the FieldNames of multi-language text fields.
     */
    private Set<String> dropMainTableColumnSet = Sets.newHashSet();

    private TableInfoHelper tableInfoHelper;

    public MetaInfoContext(Map<String, Map<String, Object>> bizObjectMetaMap,
                           Map<String, Object> midNewMeta,
                           Map<String, MidField> midFieldMap) {
        this.tableInfoHelper = new TableInfoHelper();
        // 先快速初始化需要缓存的值
        bizObjectMetaMap.keySet().forEach(key -> {
            // Each related metadata map is parsed and indexed right away.
            BizObjectMetaItemInfo info = relationMetaInfoMap.put(key, new BizObjectMetaItemInfo(bizObjectMetaMap.get(key)));
        });

        this.midNewMeta = new NewMetaItemInfo(midNewMeta);
        this.midFieldMap = midFieldMap;
    }


    public BizObjectMetaItemInfo getBizObjectMeta(String entityName) {
        return relationMetaInfoMap.get(entityName);
    }

    public NewMetaItemInfo getMidNewMeta() {
        return midNewMeta;
    }

    public Map<String, MidField> getMidFieldMap() {
        return midFieldMap;
    }

    public Map<String, BizObjectMetaItemInfo> getRelationMetaInfoMap() {
        return relationMetaInfoMap;
    }

    /**
     * True only when the field map exists, holds the node and that field's name property is
     * non-null.
     */
    public boolean checkBasedataNumber(String node) {
        return Optional.ofNullable(getMidFieldMap())
                .map(it -> it.get(node))
                .map(MidField::getNameProp)
                .isPresent();
    }

    /**
     * A missing map or field counts as not multi-valued.
     */
    public boolean isMulBasedata(String node) {
        return Optional.ofNullable(getMidFieldMap())
                .map(it -> it.get(node))
                .map(MidField::isMulBasedata)
                .orElse(false);
    }

    /**
     * Returns the live set, so callers add processed Ids to it directly.
     */
    public Set<String> getHandleIdSet() {
        return handleIdSet;
    }

    public TableInfoHelper getTableInfoHelper() {
        return this.tableInfoHelper;
    }

    public void addIgnoreNodeSet(String node) {
        // Null and empty nodes are skipped, which also keeps nulls out of the ImmutableSet copy
        // below.
        if (HRStringUtils.isNotEmpty(node)) {
            this.ignoreNodeSet.add(node);
        }

    }

    public boolean containsIgnoreNode(final String node) {
        return ignoreNodeSet.contains(node);
    }

    public Set<String> getIgnoreNodeSet() {
        // Returns a snapshot: later additions are not seen, and the copy cannot be changed.
        return ImmutableSet.copyOf(ignoreNodeSet);
    }

    public void addDropMainTableColumnSet(String column) {
        dropMainTableColumnSet.add(column);
    }

    /**
     * Returns the live set, unlike getIgnoreNodeSet.
     */
    public Set<String> getDropMainTableColumnSet() {
        return dropMainTableColumnSet;
    }
}
