/*
 * Stand-in for the platform class kd.bos.form.control.Button, written from this project's callers.
 */
package kd.bos.form.control;

/** A button. */
public class Button extends Control {
}
