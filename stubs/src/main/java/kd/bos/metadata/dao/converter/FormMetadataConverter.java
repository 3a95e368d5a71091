/*
 * Stand-in for the platform class kd.bos.metadata.dao.converter.FormMetadataConverter, written from this project's callers.
 */
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.standin.DesignMetadata;

/** Turns the designer's content ("formmeta", "entitymeta", ...) into a form design with its entity design bound. */
public class FormMetadataConverter {

    public AbstractMetadata convertTo(Map<String, Object> content) {
        return DesignMetadata.fromDesignMap(content);
    }
}
