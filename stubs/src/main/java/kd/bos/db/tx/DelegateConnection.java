/*
 * Stand-in for the platform class kd.bos.db.tx.DelegateConnection, written from this project's callers.
 */
package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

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

    /**
     * The database's metadata. Column types are reported by the names the platform's databases use
     * (VARCHAR, CHAR, CLOB, INT, ...) rather than H2's standard names (CHARACTER VARYING, ...).
     */
    public DatabaseMetaData getMetaData() throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
            new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> {
                Object result = invoke(meta, method, args);
                return "getColumns".equals(method.getName()) ? typeNamed((ResultSet) result) : result;
            });
    }

    private static ResultSet typeNamed(ResultSet columns) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
            (proxy, method, args) -> {
                Object result = invoke(columns, method, args);
                boolean typeName = "getString".equals(method.getName()) && args != null && args.length == 1
                    && ("type_name".equalsIgnoreCase(String.valueOf(args[0])) || Integer.valueOf(6).equals(args[0]));
                return typeName && result != null ? platformTypeName((String) result) : result;
            });
    }

    private static String platformTypeName(String h2Name) {
        switch (h2Name.toUpperCase(Locale.ROOT)) {
            case "CHARACTER VARYING":
                return "VARCHAR";
            case "CHARACTER":
                return "CHAR";
            case "CHARACTER LARGE OBJECT":
                return "CLOB";
            case "INTEGER":
                return "INT";
            case "DOUBLE PRECISION":
                return "FLOAT";
            case "TIMESTAMP":
                return "DATETIME";
            default:
                return h2Name;
        }
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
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
