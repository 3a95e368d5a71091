/*
 * Holds one table's name, database route and key, its metadata columns, the template key columns
 * found in the database, and an optional linked multi-language table. Columns are kept both in
 * insertion order and indexed by key.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TableInfo {
    private static Log LOG = LogFactory.getLog(TableInfo.class);

    /**
     * The package-private constructor and setters let TableInfoHelper create the middle table
     * first and fill in its name, route and key later.
     */
    TableInfo() {}

    public TableInfo(String tableName, String dbRoute, String key) {
        this.tableName = tableName;
        this.dbRoute = dbRoute;
        this.key = key;
    }
    private String tableName;

    private String dbRoute;

    private String key;

    private List<ColumnInfo> columnInfoList = Lists.newArrayList();

    private Set<String> templateFieldSet = Sets.newHashSet();

    /**
     * Keyed by ColumnInfo key; a later column with the same key replaces the map entry, while the
     * list keeps both columns.
     */
    private Map<String, ColumnInfo> columnInfoMap = Maps.newHashMap();

    public TableInfo mutiLangTableInfo;

    void setTableName(String tableName) {
        this.tableName = tableName;
    }

    void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    void setKey(String key) {
        this.key = key;
    }

    public void addColumnInfo(ColumnInfo columnInfo) {
        columnInfoList.add(columnInfo);
        columnInfoMap.put(columnInfo.getKey(), columnInfo);
    }

    public String getTableName() {
        return tableName;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getKey() {
        return key;
    }

    public List<ColumnInfo> getColumnInfoList() {
        return columnInfoList;
    }

    public TableInfo getMutiLangTableInfo() {
        return mutiLangTableInfo;
    }

    public void setMutiLangTableInfo(TableInfo mutiLangTableInfo) {
        this.mutiLangTableInfo = mutiLangTableInfo;
    }

    public ColumnInfo getColumnInfo(String key) {
        return columnInfoMap.get(key);
    }

    /**
     * Names ending in _l mark a multi-language table; for example, t_a_l is not a main table,
     * while t_a is.
     */
    public boolean isMainTable() {
        return !this.tableName.endsWith("_l");
    }


    public void addTemplateKeyField(String key) {
        templateFieldSet.add(key);
    }

    public boolean containsTemplateKeyField(String key) {
        return templateFieldSet.contains(key);
    }
}
