/*
 * Stand-in for the platform class kd.bos.form.container.Tab, written from this project's callers.
 */
package kd.bos.form.container;

/** A tab control; one of its pages is the current one (the first page until another is activated). */
public class Tab extends Container {

    private String currentTab;

    public void activeTab(String key) {
        currentTab = key;
    }

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    @Override
    public String state() {
        String current = getCurrentTab();
        return current == null ? "" : "current tab " + current;
    }
}
