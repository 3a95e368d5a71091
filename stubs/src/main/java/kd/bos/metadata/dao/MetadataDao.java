/*
 * Stand-in for the platform class kd.bos.metadata.dao.MetadataDao, written from this project's callers.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.standin.MetadataFiles;

/** Reads metadata documents; in the stand-in the id of a document is its number, built from the metadata files. */
public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataFiles.exists(number) ? number : null;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        EntityMetadata metadata = new EntityMetadata();
        metadata.setId(id);
        metadata.setKey(type.getName());
        metadata.setName(type.getDisplayName());
        for (EntityType entity : type.getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getFields().values()) {
                Field<IDataEntityProperty> field = new Field<>();
                field.setKey(property.getName());
                field.setName(property.getDisplayName());
                field.setParentId(entity.getName());
                field.setMustInput(((DynamicProperty) property).isMustInput());
                metadata.getItems().add(field);
            }
        }
        return metadata;
    }
}
