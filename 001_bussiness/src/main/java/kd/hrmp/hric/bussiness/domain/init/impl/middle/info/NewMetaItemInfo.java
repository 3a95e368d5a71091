/*
 * Wraps the new metadata and keeps a two-way map from field number (Key) to Id. The map is seeded
 * from the entity field nodes and extended on demand with generated Ids. The class also finds the
 * entity number and reads the maximum number of Id generation attempts from configuration. It adds
 * range sub-keys to the inherited number-to-Id map, and getParentId lazily finds the Id of the
 * businessap form node.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.info;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.common.util.ConvertUtils;

/**
 * 新元数据 信息类，用于映射新的 number 和 id 的关系
 *
 */
public class NewMetaItemInfo extends MetaItemInfo {
    private static final Log LOG = LogFactory.getLog(NewMetaItemInfo.class);
    /**
     * Key to Id; the inverse view serves getNumberById. As a Guava BiMap, it rejects putting an Id
     * already bound to another Key.
     */
    private BiMap<String, String> newNumberIdMapping;
    private String entityNumber;
    private String parentId;
    // id生成最大次数
    private Integer maxIdTimes;


    public NewMetaItemInfo(Map<String, Object> metaContext) {
        super(metaContext);
        this.newNumberIdMapping = HashBiMap.create();
        initEntityNumber();
        initNewNumberIdInfo();


        // maxIdTimes must be set before getIdByNumber can generate an Id.
        String idGenerateTimes = BaseConfigServiceHelper.get("max.id.generate.times");
        maxIdTimes = ConvertUtils.toInteger(idGenerateTimes);
        addRangeNumberIdMapping();
    }

    /**
     * 初始化number -> id映射关系
     * 初始化时放入实体元数据节点的 number 和 Id 信息
     */
    private void initNewNumberIdInfo() {
        for (Map<String, Object> itemMap : getEntityMetaItemList()) {
            newNumberIdMapping.put(ConvertUtils.convert(itemMap.get("Key")), ConvertUtils.convert(itemMap.get("Id")));
        }
        LOG.debug("newNumberIdMapping info after init: {}", newNumberIdMapping);
    }

    private void initEntityNumber() {
        for (Map<String, Object> itemMap : getEntityMetaItemList()) {
            // There is no break, so the last BaseEntity node wins; with none, entityNumber stays
            // null.
            if ("BaseEntity".equals(itemMap.get("_Type_"))) {
                entityNumber = (String) itemMap.get("Key");
            }
        }
    }

    /**
     * 根据 number 获取 id，不存在时生成新的 id
     *
     * @param number
     * @return
     */
    public String getIdByNumber(String number) {
        // Returns the stored Id for a known number. Otherwise it generates one, stores it under
        // that number and returns it.
        String newId = newNumberIdMapping.computeIfAbsent(number, key -> generateNewMetaId());
        return newId;
    }

    public String getNumberById(String id) {
        return newNumberIdMapping.inverse().get(id);
    }

    private String generateNewMetaId() {
        int index = 0;
        // Retries while index is at most maxIdTimes, so there are maxIdTimes + 1 attempts. With
        // maxIdTimes 3, the fourth clash makes index 4 and falls through to the exception. A
        // candidate is rejected only if it is already an Id in the form node map.
        do {
            String id = ID.genStringId();
            if (!getIdNumberMapping().containsKey(id)) {
                return id;
            }
            index++;
        } while (index > maxIdTimes
                ? false
                : true);
        throw new KDBizException(ResManager.loadKDString("id生成超过最大次数， 最大次数为%s次",
                "NewMetaItemInfo_0", "hrmp-hric-business", maxIdTimes));
    }

    public String getParentId() {
        // Cached after the first hit. When no businessap form node exists it stays null, and each
        // call scans again.
        if (parentId == null) {
            for (Map<String, Object> map : getFormMetaItemList()) {
                if (map.get("Key").equals("businessap")) {
                    parentId = (String) map.get("Id");
                    break;
                }
            }
        }
        return parentId;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }
}
