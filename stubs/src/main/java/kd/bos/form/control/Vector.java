/*
 * Stand-in for the platform class kd.bos.form.control.Vector, written from this project's callers.
 */
package kd.bos.form.control;

/** A clickable icon. */
public class Vector extends Control {
}
