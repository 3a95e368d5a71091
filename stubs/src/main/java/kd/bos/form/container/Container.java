/*
 * Stand-in for the platform class kd.bos.form.container.Container, written from this project's callers.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A control holding other controls. */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
