/*
 * Reads a table's column definitions through JDBC DatabaseMetaData.getColumns on the reader's
 * route connection and turns each row into a ColumnInfo. read first tries one case for the table
 * name: upper case on Oracle, and the name as given elsewhere. If that lookup finds no columns, it
 * retries once with the other case. On Oracle the schema filter is the configured user; otherwise
 * it is the connection's schema. SQL errors are logged rather than thrown, so callers always get a
 * list, possibly empty.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table.db;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.datasource.DBType;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.ColumnInfo;

/**
 * 使用DatabaseMetaData读取属性
 *
 */
public class DatabaseMetaDataReader extends AbstractColumnInfoReader {
    private static Log LOG = LogFactory.getLog(DatabaseMetaDataReader.class);

    public DatabaseMetaDataReader(String dbRoute) {
        super(dbRoute);
    }

    @Override
    public List<ColumnInfo> read(String tableName) {
        List<ColumnInfo> columnInfoList = Lists.newArrayList();
        // A null name yields an empty list without touching the database.
        if (tableName == null) {
            return columnInfoList;
        }
        boolean tableCase = getDefaultTableUpperCase();
        if(addColumnInfo(tableName, columnInfoList, tableCase)) {
            return columnInfoList;
        }
        // Reached only when the first attempt returned no rows. For example, on a non-Oracle route
        // 't_demo' is tried as given, then as 'T_DEMO'.
        addColumnInfo(tableName, columnInfoList, !tableCase);
        return columnInfoList;
    }

    private boolean addColumnInfo(String tableName, List<ColumnInfo> infoList, boolean upperCaseTable) {
        ResultSet rs = null;
        boolean find = false;
        String queryTableName = getQueryTableName(tableName, upperCaseTable);
        String schema = null;
        try {
            // Catalog and schema narrow the lookup, and a null column pattern returns every column
            // of the matched table.
            rs = getConnection().getMetaData().getColumns(getConnection().getCatalog(), getSchema(), queryTableName, null);
            LOG.info("table = {}, queryTableName = {}, "
                            + " db schema = {}, db type = {}",
                    tableName,
                    queryTableName, getSchema(),
                    getConnection().getDBType());
            while (rs.next()) {
                if (!find) {
                    find = true;
                }
                ColumnInfo columnInfo = new ColumnInfo();
                // Column names are lower-cased with the root locale, so callers get one case
                // whatever the database stores.
                columnInfo.setName(rs.getString("column_name") == null ? null
                        : rs.getString("column_name").toLowerCase(Locale.ROOT));
                columnInfo.setType(rs.getString("type_name"));
                columnInfo.setLength(rs.getInt("column_size"));
                columnInfo.setDecimal(rs.getInt("decimal_digits"));
                columnInfo.setDefaultValue(rs.getString("column_def"));
                // JDBC NULLABLE is an int code. getBoolean maps 0 (no nulls) to false and the
                // other codes, including nullable-unknown, to true.
                columnInfo.setAllowNull(rs.getBoolean("nullable"));
                infoList.add(columnInfo);
            }
            LOG.info("column info size = {}", infoList.size());
        } catch (SQLException exp) {
            LOG.error("read table {} column info fail, {}", tableName, exp.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                    LOG.warn("table query {}, rs close error : {} ", tableName, ignore.getMessage());
                }
            }
        }
        return find;
    }

    /**
     * Oracle metadata keys schemas by login user, so the configured user name is used. A missing
     * config gives null, which leaves the schema unfiltered in getColumns.
     */
    private String getSchema() throws SQLException {
        if (isOracle()) {
            return Optional.ofNullable(getConnection().getDBConfig())
                    .map(DBConfig::getUser)
                    .orElse(null);
        } else {
            return getConnection().getSchema();
        }
    }

    private boolean isOracle() {
        DBType dbType = getConnection().getDBType();
        return DBType.oracle.equals(dbType);
    }

    private String getQueryTableName(String tableName, boolean upperCaseTable) {
        if (upperCaseTable) {
            return tableName.toUpperCase(Locale.ROOT);
        }
        return tableName;
    }

    /**
     * Oracle stores unquoted identifiers in upper case, so upper case is tried first there and the
     * name as given is tried first elsewhere.
     */
    private boolean getDefaultTableUpperCase() {
        return isOracle();
    }
}
