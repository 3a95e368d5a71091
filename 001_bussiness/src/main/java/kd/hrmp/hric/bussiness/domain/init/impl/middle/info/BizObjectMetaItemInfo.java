/*
 * Wraps one related business object's metadata and indexes its nodes by Id for lookup. After the
 * base class has read the node lists, it builds Id-keyed maps for entity field nodes, entity tree
 * nodes (including child items of entry entities), form nodes and UI items. It then adds range
 * sub-keys to the inherited number-to-Id map. The maps hold the same node map objects as the
 * lists.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.info;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;

/**
 * 旧元数据 信息类，封装常用节点数据
 *
 */
public class BizObjectMetaItemInfo extends MetaItemInfo {
    /**
     * Each mapping is Id to node map; a repeated Id keeps the node put last.
     */
    private Map<String, Object> entityMetaMapping;
    private Map<String, Object> entityTreeMapping;
    private Map<String, Object> formMetaMapping;
    private Map<String, Object> uiMapping;

    public BizObjectMetaItemInfo(Map<String, Object> metaContext) {
        super(metaContext);
        // 初始化映射关系
        initMappingInfo();
    }

    private void initMappingInfo() {
        entityMetaMapping = Maps.newHashMapWithExpectedSize(getEntityMetaItemList().size());
        getEntityMetaItemList().forEach(it -> entityMetaMapping.put((String) it.get("Id"), it));
        entityTreeMapping = Maps.newHashMapWithExpectedSize(getEntityTreeList().size());
        getEntityTreeList().forEach(it -> {
            entityTreeMapping.put((String) it.get("Id"), it);
            // An entry entity tree node also contributes its Items, so its children share this map
            // with the top-level tree nodes.
            if (HRStringUtils.equals((String) it.get("Type"), MetaNodeConstants.ENTRY_ENTITY)) {
                // 添加分录项
                addEntryEntityNode((List<Map<String, Object>>) it.get("Items"));
            }
        });

        formMetaMapping = Maps.newHashMapWithExpectedSize(getFormMetaItemList().size());
        getFormMetaItemList().forEach(it -> formMetaMapping.put((String) it.get("Id"), it));

        uiMapping = Maps.newHashMapWithExpectedSize(getUiItemList().size());
        getUiItemList().forEach(it -> uiMapping.put((String) it.get("Id"), it));

        // 补充日期范围字段的 number -> id 映射
        addRangeNumberIdMapping();
    }

    /**
     * 添加分录项至 entityTreeMapping 数据
     */
    private void addEntryEntityNode(List<Map<String, Object>> entryNodeList) {
        // An entry entity without Items adds nothing.
        if (CollectionUtils.isEmpty(entryNodeList)) {
            return;
        }

        entryNodeList.forEach(it -> {
            entityTreeMapping.put((String) it.get("Id"), it);
        });
    }


    public Map<String, Object> getEntityMetaMapping() {
        return entityMetaMapping;
    }

    public Map<String, Object> getEntityTreeMapping() {
        return entityTreeMapping;
    }

    public Map<String, Object> getFormMetaMapping() {
        return formMetaMapping;
    }

    public Map<String, Object> getUiMapping() {
        return uiMapping;
    }
}
