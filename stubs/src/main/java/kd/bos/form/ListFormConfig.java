/*
 * Stand-in for the platform class kd.bos.form.ListFormConfig, written from this project's callers.
 */
package kd.bos.form;

/** The list forms an entity is shown in. */
public class ListFormConfig {

    private final String f7ListFormId;

    public ListFormConfig(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    /** The form that lists the entity's objects for selection (F7). */
    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
