/*
 * Stand-in for the platform class kd.bos.form.container.TabPage, written from this project's callers.
 */
package kd.bos.form.container;

/** One page of a {@link Tab}. */
public class TabPage extends Container {
}
