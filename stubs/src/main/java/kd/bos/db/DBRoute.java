/*
 * Stand-in for the platform class kd.bos.db.DBRoute, written from this project's callers.
 */
package kd.bos.db;

/** Names the database a statement goes to; the stand-in has one database, so every route reaches it. */
public class DBRoute {

    /** The route of the platform's metadata tables (t_meta_*). */
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
