/*
 * Stand-in for the platform class kd.bos.metadata.AbstractMetadata, written from this project's callers.
 */
package kd.bos.metadata;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** A metadata document: an entity's or a form's design. */
public abstract class AbstractMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    private String isvSign;

    /** The sign of the ISV that owns the design. */
    public String getIsvSign() {
        return isvSign;
    }

    public void setIsvSign(String isvSign) {
        this.isvSign = isvSign;
    }
}
