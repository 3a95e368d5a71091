/*
 * Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty, written from this project's callers.
 */
package kd.bos.dataentity.metadata.dynamicobject;

/** A multi-language property: its value is an {@link kd.bos.dataentity.entity.ILocaleString}. */
public class DynamicLocaleProperty extends DynamicProperty {

    public DynamicLocaleProperty() {
        setPropertyType(kd.bos.dataentity.entity.LocaleString.class);
    }
}
