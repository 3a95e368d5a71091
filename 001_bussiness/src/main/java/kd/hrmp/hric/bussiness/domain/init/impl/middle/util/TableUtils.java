/*
 * Builds and runs guarded DDL statements on a database route chosen by key: creating an index on a
 * column, dropping a column, or dropping a table. Each public method fills one SQL template with
 * the upper-cased table and field names through getSql, hands it to DB.execute and returns that
 * call's boolean result.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.util;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.hrmp.hric.common.util.HricStringUtils;

public class TableUtils {
    /**
     * The index name and the target table get a T_ prefix here, while the two drop templates use
     * the table name as given.
     */
    private static final String INDEX_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_{table}_{field}') CREATE INDEX IDX_{table}_{field} ON T_{table} ( {field} );";
    private static final String DROP_SQL = "IF EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '{table}' AND KSQL_COL_NAME ='{field}') \n ALTER TABLE {table} DROP COLUMN {field};";
    private static final String DROP_TABLE_SQL = "IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '{table}')  DROP TABLE {table}";

    public static boolean addIndexOnTable(String dbRouteKey, String tableName, String fieldName) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(getSql(tableName, fieldName, INDEX_SQL));
        return DB.execute(new DBRoute(dbRouteKey), sqlBuilder);
    }

    public static boolean dropTableColumn(String dbRouteKey, String tableName, String fieldName) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(getSql(tableName, fieldName, DROP_SQL));
        return DB.execute(new DBRoute(dbRouteKey), sqlBuilder);
    }

    /**
     * Upper-cases with Locale.ROOT so names do not change under locale-specific case rules; for
     * example table "plan" and field "fid" fill {table} and {field} as PLAN and FID.
     */
    private static String getSql(String tableName, String fieldName, String symbleSql) {
        Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(2);
        paramMap.put("table", tableName.toUpperCase(Locale.ROOT));
        paramMap.put("field", fieldName.toUpperCase(Locale.ROOT));
        return HricStringUtils.replaceHold(symbleSql, paramMap);
    }

    public static boolean dropTable(String dbRouteKey, String tableName) {
        return DB.execute(new DBRoute(dbRouteKey), getSql(tableName, "", DROP_TABLE_SQL));
    }
}
