/*
 * Stand-in for the platform class kd.bos.metadata.dao.MetadataDao, written from this project's callers.
 */
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.standin.DesignMetadata;
import kd.bos.standin.MetadataFiles;

/**
 * Reads metadata documents, built from the metadata files; in the stand-in the id of a document is its
 * number, unless a design saved at run time carries an id of its own (see DesignMetadata).
 */
public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataFiles.exists(number) ? MetadataFiles.idOf(number) : null;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        String number = MetadataFiles.numberOf(id);
        if (category == MetaCategory.Form) {
            return DesignMetadata.readForm(number);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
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
        DesignMetadata.completeEntity(metadata, number);
        return metadata;
    }

    /** The design of an id; design and runtime metadata are the same documents in the stand-in. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    /** Whether a design of that number exists. */
    public static boolean checkNumber(String number) {
        return number != null && MetadataFiles.exists(number);
    }

    /** The designer's content of the design of an id, or null when there is none. */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        return id == null ? null : DesignMetadata.loadDesign(MetadataFiles.numberOf(id), lang);
    }

    /** Drops the built runtime types of these designs, so they are built anew from their metadata. */
    public static void clearSubRuntimeMeta(List<String> ids) {
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            EntityMetadataCache.removeDataEntityTypeLocalCache(MetadataFiles.numberOf(id));
        }
    }
}
