/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.ComboItem, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a drop-down field in the design metadata. */
public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private LocaleString caption;

    public ComboItem() {
    }

    public ComboItem(String value, LocaleString caption) {
        this.value = value;
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
