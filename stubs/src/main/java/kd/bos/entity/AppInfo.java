/*
 * Stand-in for the platform class kd.bos.entity.AppInfo, written from this project's callers.
 */
package kd.bos.entity;

/** The runtime description of an app. */
public class AppInfo {

    private final String number;
    private final String dbRoute;

    public AppInfo(String number, String dbRoute) {
        this.number = number;
        this.dbRoute = dbRoute;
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
