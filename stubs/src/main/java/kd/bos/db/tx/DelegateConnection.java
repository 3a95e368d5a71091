/*
 * Stand-in for the platform class kd.bos.db.tx.DelegateConnection, written from this project's callers.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import kd.bos.db.datasource.DBConfig;
import kd.bos.xdb.datasource.DBType;

/** A platform connection around a JDBC connection, with the data source's config and kind. */
public class DelegateConnection {

    private final Connection connection;

    private final DBConfig dbConfig;

    DelegateConnection(Connection connection, DBConfig dbConfig) {
        this.connection = connection;
        this.dbConfig = dbConfig;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    public String getSchema() throws SQLException {
        return connection.getSchema();
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    public DBType getDBType() {
        return DBType.h2;
    }
}
