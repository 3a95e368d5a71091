/*
 * Stand-in for the platform class kd.bos.entity.AppMenuInfo, written from this project's callers.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A menu of an app as the run time knows it: name and shortcut icon. */
public class AppMenuInfo {

    private final String id;
    private final LocaleString name;
    private final String shortcutIcon;

    public AppMenuInfo(String id, LocaleString name, String shortcutIcon) {
        this.id = id;
        this.name = name;
        this.shortcutIcon = shortcutIcon;
    }

    public LocaleString getName() {
        return name;
    }

    /** The icon of the menu's shortcut, or null when it has none. */
    public String getShortcutIcon() {
        return shortcutIcon;
    }

    @Override
    public String toString() {
        return id;
    }
}
