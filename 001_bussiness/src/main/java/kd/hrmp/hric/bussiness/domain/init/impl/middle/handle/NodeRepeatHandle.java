/*
 * Renames duplicate physical column names (FieldName) among the new metadata's entity field nodes
 * by appending a number, changing the node maps in place. It first collects every existing
 * FieldName. It then renames any fid column starting from suffix 2, and finally renames each name
 * shared by more than one Key. New names are checked against every name seen, so they never
 * collide with an existing or newly assigned FieldName.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

/**
 * 节点重复校验
 *
 * 处理 fieldName 重复
 *
 */
public class NodeRepeatHandle {
    private List<Map<String, Object>> entityMetaItemList;
    /**
     * Key to FieldName. Nodes sharing a Key keep only the last FieldName, so duplicates are
     * counted per distinct Key.
     */
    private Map<String, String> fieldNameMap = Maps.newHashMap();
    /**
     * Every FieldName taken so far, original and generated; getFieldNameAndCheckExists adds each
     * new name here.
     */
    private Set<String> fieldSet = Sets.newHashSet();

    private int index = 0;

    public NodeRepeatHandle(MetaInfoContext metaInfoContext) {
        this.entityMetaItemList = metaInfoContext.getMidNewMeta().getEntityMetaItemList();
    }

    public void handle() {
        modifyFieldNameRepeat();
    }

    /**
     * 修改fieldName重复
     */
    private void modifyFieldNameRepeat() {
        entityMetaItemList.forEach(entityMap -> {
            fieldNameMap.put((String) entityMap.get("Key"), (String) entityMap.get("FieldName"));
            fieldSet.add((String) entityMap.get("FieldName"));
        });
        // Groups the non-empty FieldNames by value; a group larger than 1 means two Keys share a
        // column name. This runs before the fid rename, so a duplicated fid group later matches no
        // node.
        Map<String, List<String>> fieldListMap = fieldNameMap.keySet().stream().map(it -> fieldNameMap.get(it)).filter(HRStringUtils::isNotEmpty).collect(Collectors.groupingBy(Function.identity()));
        // 存在'fid'字段时重命名，序号从 2 开始
        if (fieldSet.contains("fid")) {
            // Suffixes for fid start at 2 and are not reset, so fid becomes fid2 unless fid2 is
            // already taken.
            this.index = 2;
            doModify("fid", false);
        }
        fieldListMap.keySet().forEach(key -> {
            if (fieldListMap.get(key).size() > 1) {
                // 执行fieldName修改
                doModify(key, true);
            }
        });
    }

    /**
     * 执行修改字段
     *
     * @param key
     */
    private void doModify(String key, boolean reset) {
        // Each duplicated name restarts at suffix 1.
        if (reset) {
            index = 0;
        }
        // Every node with the name is renamed, the first one included. Two fname nodes become
        // fname1 and fname2 when neither name is taken.
        entityMetaItemList.forEach(node -> {
            if (HRStringUtils.equals((String) node.get("FieldName"), key)) {
                node.put("FieldName", getFieldName(key));
            }
        });
    }

    /**
     * 获取新的 fieldName
     *
     * @param key key
     * @return
     */
    private String getFieldName(String key) {
        // Only lifts 0 to 1; the field never advances further, and later nodes skip taken suffixes
        // in the loop below.
        if (index == 0) {
            index++;
        }
        return getFieldNameAndCheckExists(key, index);
    }

    private String getFieldNameAndCheckExists(String key, int index) {
        String fieldKey = key + index;
        // Takes the first free suffix counting up from index and reserves it in fieldSet, so the
        // next node gets a different one.
        while (fieldSet.contains(fieldKey)) {
            index++;
            fieldKey = key + index;
        }
        fieldSet.add(fieldKey);
        return fieldKey;
    }

}
