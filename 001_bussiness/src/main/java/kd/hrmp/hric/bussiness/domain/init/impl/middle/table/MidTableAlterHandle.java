/*
 * Brings a middle table's column definitions into line with the business tables its columns map
 * to. handle first loads the live column metadata of the middle table, its _l table, and each
 * referenced business table together with that table's _l table. It then asks every middle column
 * for an alter statement and appends statements adding FHRICSOURCESYSID and FHRICSOURCESYSKEY when
 * the database lacked them. Finally it runs each statement on the middle table's route. Loading
 * must come before generation, because both the type comparison and the template key checks read
 * what loading stored.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

public class MidTableAlterHandle {

    private static Log LOG = LogFactory.getLog(MidTableAlterHandle.class);

    private TableInfo midTableInfo;

    /**
     * TableInfo does not override equals or hashCode, so this set removes only repeated references
     * to the same instance.
     */
    private Set<TableInfo> bizTableInfoSet = Sets.newHashSet();

    public MidTableAlterHandle(MetaInfoContext metaInfoContext) {
        this.midTableInfo = metaInfoContext.getTableInfoHelper().getMidTableInfo();
    }

    public void handle() {
        loadColumnInfo();
        List<String> sqlList = generateAlterSql();
        exec(sqlList);
    }

    /**
     * Each statement runs on its own; a failure is logged and the remaining statements still run.
     */
    private void exec(List<String> sqlList) {
        sqlList.forEach(sql -> {
            try {
                DB.execute(DBRoute.of(this.midTableInfo.getDbRoute()), sql);
                LOG.info("exec success, sql: {}", sql);
            } catch (Exception ex) {
                LOG.error(ex);
            }
        });
    }

    /**
     * Statements are ordered as middle-table columns first, then _l table columns, then the two
     * key columns. The IF NOT EXISTS guard re-checks the database catalog, so a key column already
     * present is not added twice even if loading missed it.
     */
    private List<String> generateAlterSql() {
        List<String> sqlList = Lists.newArrayList();
        appendColumnSql(sqlList, midTableInfo);
        if (Objects.nonNull(midTableInfo.getMutiLangTableInfo())) {
            appendColumnSql(sqlList, midTableInfo.getMutiLangTableInfo());
        }
        String tableName = toUpperCase(midTableInfo.getTableName());
        // 新加key的sql
        if (! midTableInfo.containsTemplateKeyField("FHRICSOURCESYSID")) {
            String temp = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s'"
                    + " AND KSQL_COL_NAME ='FHRICSOURCESYSID') \n"
                    + " ALTER TABLE %s ADD FHRICSOURCESYSID BIGINT DEFAULT 0 NOT NULL; ";
            sqlList.add(String.format(Locale.ROOT, temp, tableName, tableName));
        }

        if (! midTableInfo.containsTemplateKeyField("FHRICSOURCESYSKEY")) {
            String temp = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s'"
                    + " AND KSQL_COL_NAME ='FHRICSOURCESYSKEY') \n"
                    + " ALTER TABLE %s ADD FHRICSOURCESYSKEY VARCHAR(255) DEFAULT ' ' NOT NULL; ";
            sqlList.add(String.format(Locale.ROOT, temp, tableName, tableName));
        }
        return sqlList;
    }

    /**
     * A null name becomes an empty string, so the formatted SQL never contains the text null.
     */
    private static String toUpperCase(String tableName) {
        if (tableName == null) {
            return "";
        }
        return tableName.toUpperCase(Locale.ROOT);
    }

    private void appendColumnSql(List<String> sqlList, TableInfo tableInfo) {
        tableInfo.getColumnInfoList().forEach(it -> {
            Optional<String> sql = it.generateAlterSqlByBizColumn();
            if (sql.isPresent()) {
                sqlList.add(sql.get());
            }
        });
    }

    /**
     * initBizTableInfo must run before loadBizColumnInfo, which iterates the set that
     * initBizTableInfo fills.
     */
    private void loadColumnInfo() {
        initBizTableInfo();
        loadMidTableInfo();
        loadBizColumnInfo();
    }

    private void loadMidTableInfo() {
        loadSingleColumnInfo(midTableInfo);
        if (Objects.nonNull(midTableInfo.getMutiLangTableInfo())
        && !CollectionUtils.isEmpty(midTableInfo.getMutiLangTableInfo().getColumnInfoList())) {
            loadSingleColumnInfo(midTableInfo.getMutiLangTableInfo());
        }
    }

    /**
     * Only the middle table's own columns are scanned here; business _l tables are reached later
     * through loadBizColumnInfo.
     */
    private void initBizTableInfo() {
        // 无业务字段的中间表字段不参与业务表加载
        this.midTableInfo.getColumnInfoList().stream()
                .filter(column -> Objects.nonNull(column.getBizColumnInfo())
                        && Objects.nonNull(column.getBizColumnInfo().getTableInfo()))
                .forEach(column -> bizTableInfoSet.add(column.getBizColumnInfo().getTableInfo()));
    }

    private void loadBizColumnInfo() {
        bizTableInfoSet.forEach(tableInfo -> {
            loadSingleColumnInfo(tableInfo);
            if (Objects.nonNull(tableInfo.getMutiLangTableInfo())
                    && !CollectionUtils.isEmpty(tableInfo.getMutiLangTableInfo().getColumnInfoList())) {
                loadSingleColumnInfo(tableInfo.getMutiLangTableInfo());
            }
        });
    }

    /**
     * Tables without a name or route are skipped, which leaves their columns' type and length
     * unset. Database columns are keyed by name, keeping the first when two share a name, and are
     * then copied into the metadata columns by exact name: type, length, nullability and default.
     */
    private void loadSingleColumnInfo(TableInfo tableInfo) {
        if (HRStringUtils.isEmpty(tableInfo.getTableName())
                || HRStringUtils.isEmpty(tableInfo.getDbRoute())) {
            return;
        }
        List<ColumnInfo> list = ColumnInfoReaderFactory.getReader(tableInfo.getDbRoute())
                .read(tableInfo.getTableName());
        Map<String, ColumnInfo> columnMap = list.stream().collect(Collectors.toMap(
                ColumnInfo::getName,
                Function.identity(),
                (o1, o2) -> o1
        ));
        tableInfo.getColumnInfoList().forEach(it -> {
            ColumnInfo dbColumn = columnMap.get(it.getName());
            if (dbColumn != null) {
                it.setType(dbColumn.getType());
                it.setLength(dbColumn.getLength());
                it.setAllowNull(dbColumn.isAllowNull());
                it.setDefaultValue(dbColumn.getDefaultValue());
            } else {
                LOG.warn(" table: {}, column {}, meta field type {} : db column info is null ",
                        tableInfo.getTableName(), it.getName(), it.getControlType());
            }
        });
        // Key columns are detected case-insensitively and stored upper-cased, so a database report
        // of fhricsourcesysid matches the containsTemplateKeyField check for FHRICSOURCESYSID.
        for (String key : columnMap.keySet()) {
            if ("FHRICSOURCESYSID".equalsIgnoreCase(key)
            || "FHRICSOURCESYSKEY".equalsIgnoreCase(key)) {
                tableInfo.addTemplateKeyField(key.toUpperCase(Locale.ROOT));
            }
        }
    }

}
