/*
 * Stand-in for the platform class kd.bos.dataentity.entity.OrmLocaleValue, written from this project's callers.
 */
package kd.bos.dataentity.entity;

/** The multi-language value of a text field as the data layer holds it: language -> text. */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
