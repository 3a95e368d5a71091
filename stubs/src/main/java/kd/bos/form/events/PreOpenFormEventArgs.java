/*
 * Stand-in for the platform class kd.bos.form.events.PreOpenFormEventArgs, written from this project's callers.
 */
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

/** A form is about to open: its show parameter; a plug-in may cancel it. */
public class PreOpenFormEventArgs extends CancelEventObject {

    private static final long serialVersionUID = 1L;

    private final FormShowParameter formShowParameter;

    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
