package kd.hrmp.hric.bussiness.domain.entityservice.ext;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.AbstractMetadata;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.bo.MetadataBo;

public interface IInitMetadataEntityService {

    /**
     * 绑定
     * @param formId
     * @param bizUnitId
     * @param bizAppId
     */
    void saveAppUnit(String formId, String bizUnitId, String bizAppId);

    /**
     * 元数据新增/修改
     * @param metadataMap
     * @return
     */
    Map<String, Object> save(Map<String, Object> metadataMap);

    /**
     * 获取扩展元数据
     * @param entityNumber
     * @return
     */
    String getExtMetaObject(String entityNumber);

    /**
     * 装载表单
     * @param entityNumber
     * @return
     */
    AbstractMetadata loadMeta(String entityNumber);

    /**
     * 获取最新元数据更新时间(键不存在或值为null,则代表没有表单)
     *
     * @param entityNumberSet 一般单据及单据分录实体
     * @return key 为元数据标识,value 为最后修改时间
     */
    Map<String, Date> getMetadataLastestModifyTime(Set<String> entityNumberSet);

    /**
     * 映射map获取【key->元数据标识,value->MetadataBO】
     * @param entityNumberSet
     * @return Map<String, MetadataBo>
     */
    Map<String, MetadataBo> getMetadataBoMap(Set<String> entityNumberSet);

    /**
     * 删除数据
     * @param formId
     * @param bizAppId
     * @param bizUnitId
     * @return
     */
    boolean deleteMetadata(String formId, String bizAppId, String bizUnitId);

    boolean isExists(String entityNumber);

    default boolean isNotExists(String entityNumber) {
        return !this.isExists(entityNumber);
    }
}
