/*
 * Stand-in for the platform class kd.bos.metadata.AbstractElement, written from this project's callers.
 */
package kd.bos.metadata;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** An element of a metadata document, known by its key. */
public abstract class AbstractElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    private String id;
    private boolean inherit;
    private final java.util.Map<String, Object> designProperties = new java.util.LinkedHashMap<>();

    /** The element's id within its design (the designer's "Id"). */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Whether a design that inherits this one keeps the element (the designer's "Inherit"). */
    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

    /**
     * Stand-in only: the element's other design properties ("_Type_", "FieldName", ...) as the
     * designer wrote them, kept so that a design read and saved again loses nothing.
     */
    public java.util.Map<String, Object> getDesignProperties() {
        return designProperties;
    }
}
