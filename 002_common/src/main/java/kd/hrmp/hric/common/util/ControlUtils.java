/*
 * Reads entity metadata by entity number: the options of a combo field, the option values of any
 * property, and the runtime list of entity items.
 */
package kd.hrmp.hric.common.util;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class ControlUtils {
    /**
     * 获取某个下拉框控件所有下拉框值列表
     *
     * @param entityNumber 实体编码
     * @param field        控件字段
     * @return 下拉框值列表
     */
    public static List<ValueMapItem> getAllValueMapItemPropList(String entityNumber, String field) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The field is looked up on the entity's cached main type and treated as a combo property,
        // so field must name a combo field of that entity.
        ComboProp comboProp = ConvertUtils.convert(mainType.findProperty(field));
        return comboProp.getComboItems();
    }

    public static Set<String> getComboValueSet(IDataEntityProperty property) {
        // Properties that are not combos yield a new, empty, mutable set rather than null, so
        // callers can iterate over it or add to it without a check.
        if (property instanceof ComboProp) {
            // Collecting into a set drops repeated option values.
            return ((ComboProp) property).getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toSet());
        }
        return Sets.newHashSetWithExpectedSize(16);
    }

    /**
     * 通过实体编号获取所有实体项
     * @param number 实体编号
     * @return List<EntityItem < ?>> 返回实体项列表
     */
    public static List<EntityItem<?>> getAllEntityItems(String number) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        // The entity's name resolves its metadata id, and the runtime entity metadata read for
        // that id supplies the items.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        return entityMetadata.getItems();
    }
}
