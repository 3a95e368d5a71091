/*
 * Stand-in for the platform class kd.bos.metadata.form.ControlAp, written from this project's callers.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

/** A control of a form's design; T is the runtime control it builds. */
public abstract class ControlAp<T> extends AbstractElement {

    private static final long serialVersionUID = 1L;
}
