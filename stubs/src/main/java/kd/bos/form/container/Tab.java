/*
 * Stand-in for the platform class kd.bos.form.container.Tab, written from this project's callers.
 */
package kd.bos.form.container;

/** A tab control; one of its pages is the current one. */
public class Tab extends Container {

    private String currentTab;

    public void activeTab(String key) {
        currentTab = key;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
