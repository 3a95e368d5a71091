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
}
