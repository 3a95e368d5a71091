/*
 * Stand-in for the platform class kd.bos.metadata.dao.MetadataWriter, written from this project's callers.
 */
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.DesignMetadata;

/**
 * Saves designs of a model type. The stand-in makes the design run-time metadata of its number and
 * records it in t_meta_formdesign (see DesignMetadata.save); it does not create the entity's table.
 */
public class MetadataWriter {

    private final String modelType;

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    /**
     * Saves a form design and the entity design it shows.
     *
     * @return {"success": true, "id", "number"}, or {"success": false, "errors": [texts]}
     */
    public Map<String, Object> save(boolean publish, AbstractMetadata formMetadata, EntityMetadata entityMetadata) {
        FormMetadata form = (FormMetadata) formMetadata;
        if (form.getModelType() == null) {
            form.setModelType(modelType);
        }
        return DesignMetadata.save(form, entityMetadata);
    }
}
