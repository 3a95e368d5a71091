/*
 * Stand-in for the platform class kd.bos.db.SqlBuilder, written from this project's callers.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds a statement text together with its parameters. */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /** Appends {@code field IN (?,?,..)} with one parameter per value; no values match no row. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append("1 = 0");
            return this;
        }
        sql.append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        Collections.addAll(params, values);
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
