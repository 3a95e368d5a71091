/*
 * Stand-in for the platform class kd.bos.form.ConfirmTypes, written from this project's callers.
 */
package kd.bos.form;

/** The kind of a confirmation box. */
public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
