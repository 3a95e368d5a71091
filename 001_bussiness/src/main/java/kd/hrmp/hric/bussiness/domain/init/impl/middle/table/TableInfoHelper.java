/*
 * Owns the middle table description and lets its name, route and key be set after columns were
 * generated; these values are copied to the linked _l table when one exists.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TableInfoHelper {

    private static Log LOG = LogFactory.getLog(TableInfoHelper.class);

    private TableInfo midTableInfo = new TableInfo();

    private List<TableInfo> tableInfoList = Lists.newArrayList();

    private List<ColumnInfo> columnInfoList = Lists.newArrayList();

    public void addMidTableInfo(String tableName, String dbRoute, String key)  {
        midTableInfo.setTableName(tableName);
        midTableInfo.setDbRoute(dbRoute);
        midTableInfo.setKey(key);
        TableInfo mutiLangTableInfo = midTableInfo.getMutiLangTableInfo();
        // The _l table exists only once TableInfoHelperUtils has generated a column for this
        // table; before that, this method warns and returns after setting the middle table alone.
        if (mutiLangTableInfo == null) {
            LOG.warn(ResManager.loadKDString("表:{}没有多语言表, 无须处理多语言字段", "TableInfoHelper_0", "hrmp-hric-business", new Object[0]), tableName);
            return;
        }
        // A null name leaves the _l table's earlier name untouched.
        if (Objects.nonNull(tableName)) {
            mutiLangTableInfo.setTableName(tableName + "_l");
        }
        mutiLangTableInfo.setDbRoute(dbRoute);
        mutiLangTableInfo.setKey(key);
    }

    public TableInfo getMidTableInfo() {
        return midTableInfo;
    }
    public List<TableInfo> getTableInfoList() {
        return tableInfoList;
    }

    public List<ColumnInfo> getColumnInfoList() {
        return columnInfoList;
    }

}
