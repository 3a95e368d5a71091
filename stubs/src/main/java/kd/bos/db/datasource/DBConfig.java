/*
 * Stand-in for the platform class kd.bos.db.datasource.DBConfig, written from this project's callers.
 */
package kd.bos.db.datasource;

/** The configuration of a data source; the stand-in knows its user. */
public class DBConfig {

    private final String user;

    public DBConfig(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
