/*
 * Stand-in for the platform class kd.bos.form.control.Toolbar, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickListener;

/** A toolbar; its items are clicked by key and tell the item-click listeners. */
public class Toolbar extends Container {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The listeners an item click goes to (stand-in accessor for the host). */
    public List<ItemClickListener> itemClickListeners() {
        return itemClickListeners;
    }

    /** Forgets the listeners (stand-in: the host, before a new request's plug-ins register theirs). */
    @Override
    public void clearListeners() {
        super.clearListeners();
        itemClickListeners.clear();
    }
}
