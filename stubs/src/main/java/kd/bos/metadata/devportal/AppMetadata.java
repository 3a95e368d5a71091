/*
 * Stand-in for the platform class kd.bos.metadata.devportal.AppMetadata, written from this project's callers.
 */
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;

/** The design of an app: its menus. */
public class AppMetadata {

    private final String id;
    private final List<AppMenuElement> appMenus = new ArrayList<>();

    public AppMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }
}
