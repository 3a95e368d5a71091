/*
 * Stand-in for the platform class kd.bos.form.ShowType, written from this project's callers.
 */
package kd.bos.form;

/** Where a form opens. */
public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, Floating, NewWindow
}
