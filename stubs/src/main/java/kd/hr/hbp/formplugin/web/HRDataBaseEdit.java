/*
 * Stand-in for the platform class kd.hr.hbp.formplugin.web.HRDataBaseEdit, written from this project's callers.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The HR base layer's form plug-in: registers itself on buttons and toolbars by key. */
public class HRDataBaseEdit extends AbstractFormPlugin {

    /** Listens to clicks of these controls (buttons, labels, vectors). */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getView().getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /** Listens to the item clicks of these toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getView().getControl(key);
            if (control instanceof Toolbar) {
                ((Toolbar) control).addItemClickListener(this);
            }
        }
    }
}
