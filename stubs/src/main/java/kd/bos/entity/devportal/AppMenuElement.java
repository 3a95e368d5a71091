/*
 * Stand-in for the platform class kd.bos.entity.devportal.AppMenuElement, written from this project's callers.
 */
package kd.bos.entity.devportal;

import java.io.Serializable;

/** A menu of an app's design: its id, the form it opens, and the form's parameters (JSON). */
public class AppMenuElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String formId;
    private final String parameter;

    public AppMenuElement(String id, String formId, String parameter) {
        this.id = id;
        this.formId = formId;
        this.parameter = parameter;
    }

    public String getId() {
        return id;
    }

    /** The form the menu opens. */
    public String getFormId() {
        return formId;
    }

    /** The parameters the form is opened with, a JSON object (may be null). */
    public String getParameter() {
        return parameter;
    }
}
