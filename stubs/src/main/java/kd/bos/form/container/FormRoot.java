/*
 * Stand-in for the platform class kd.bos.form.container.FormRoot, written from this project's callers.
 */
package kd.bos.form.container;

/** The root container of a form. */
public class FormRoot extends Container {
}
