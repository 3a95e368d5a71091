/*
 * Stand-in for the platform class kd.bos.entity.AppInfo, written from this project's callers.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** The runtime description of an app. */
public class AppInfo {

    private final String number;
    private final String dbRoute;

    private LocaleString name;
    private String homeNum;

    public AppInfo(String number, String dbRoute) {
        this.number = number;
        this.dbRoute = dbRoute;
    }

    /** An app with its name and the number of its home page form. */
    public AppInfo(String number, LocaleString name, String homeNum, String dbRoute) {
        this(number, dbRoute);
        this.name = name;
        this.homeNum = homeNum;
    }

    public String getNumber() {
        return number;
    }

    /** The app's name (empty when none is described). */
    public LocaleString getName() {
        return name == null ? new LocaleString() : name;
    }

    /** The number of the app's home page form. */
    public String getHomeNum() {
        return homeNum;
    }

    /** The route key of the database that holds the app's tables. */
    public String getDbRoute() {
        return dbRoute;
    }

    @Override
    public String toString() {
        return number;
    }
}
