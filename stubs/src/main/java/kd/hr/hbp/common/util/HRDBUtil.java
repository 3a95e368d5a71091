/*
 * Stand-in for the platform class kd.hr.hbp.common.util.HRDBUtil, written from this project's callers.
 */
package kd.hr.hbp.common.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.standin.Database;

/** The HR layer's SQL helpers: statements with parameters, run on the route's database. */
public class HRDBUtil {

    /**
     * Unlike the platform, which runs the statement on the database the route names, this stub
     * ignores the route and runs every statement on its one in-process database.
     */
    public static void execute(DBRoute route, String sql, Object[] params) {
        Database.execute(sql, params);
    }

    /**
     * The route is ignored here as well, so the query always reads that one database.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.query(sql, params, handler);
    }

    /** Runs a query and returns its rows as a data set; the algo key only names it. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new RowsDataSet(Database.query(sql, params, HRDBUtil::readRows));
    }

    private static List<Map<String, Object>> readRows(ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** A data set over rows already read. */
    private static final class RowsDataSet implements DataSet {

        private final List<Map<String, Object>> rows;

        private int next;

        RowsDataSet(List<Map<String, Object>> rows) {
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            return next < rows.size();
        }

        @Override
        public Row next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return new MapRow(rows.get(next++));
        }

        @Override
        public Iterator<Row> iterator() {
            return this;
        }

        @Override
        public void close() {
            next = rows.size();
        }
    }

    /** A row read by column label, ignoring case. */
    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Long getLong(String field) {
            if (!values.containsKey(field)) {
                throw new IllegalArgumentException("No field " + field + " in row " + values.keySet());
            }
            Object value = values.get(field);
            if (value == null) {
                return null;
            }
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            return Long.valueOf(value.toString().trim());
        }
    }
}
