/*
 * Turns metadata node maps into ColumnInfo entries, reading Key, FieldName and _Type_, and
 * registers each entry in its table. Every table gets an _l companion table when its first column
 * is generated. Multi-language text fields also get a twin column in that table, linked to the
 * business column's own multi-language twin.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table;

import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;

public class TableInfoHelperUtils {

    private static Log LOG = LogFactory.getLog(TableInfoHelperUtils.class);

    public static ColumnInfo generateColumn(Map<String, Object> nodeMap, TableInfo tableInfo) {
        // With no business column, the resulting column fails ColumnInfo's business-column
        // predicate.
        return generateColumn(nodeMap, null, tableInfo);
    }

    public static ColumnInfo generateColumn(Map<String, Object> nodeMap, ColumnInfo info, TableInfo tableInfo) {
        ColumnInfo columnInfo = new ColumnInfo();
        columnInfo.setKey((String) nodeMap.get("Key"));
        columnInfo.setName((String) nodeMap.get("FieldName"));
        columnInfo.setControlType((String) nodeMap.get("_Type_"));
        columnInfo.setBizColumnInfo(info);
        columnInfo.setTableInfo(tableInfo);
        tableInfo.addColumnInfo(columnInfo);
        // 添加多语言表及字段
        appendMutilangField(tableInfo, nodeMap, info);
        return columnInfo;
    }

    private static void appendMutilangField(TableInfo tableInfo, Map<String, Object> nodeMap
            , ColumnInfo bizColumnInfo) {
        TableInfo mutiLangTableInfo = tableInfo.getMutiLangTableInfo();
        if (Objects.isNull(mutiLangTableInfo)) {
            // The _l name is fixed from the current table name at this point; addMidTableInfo can
            // overwrite it later.
            mutiLangTableInfo = new TableInfo(tableInfo.getTableName() + "_l", tableInfo.getDbRoute(), tableInfo.getKey());
            tableInfo.setMutiLangTableInfo(mutiLangTableInfo);
        }
        String type = (String) nodeMap.getOrDefault("_Type_", "");
        if (MetaNodeConstants.MULI_LANG_TEXT_FIELD.equals(type)) {
            // The twin gets no control type, so ColumnInfo's filter on the multi-language control
            // type does not exclude it.
            ColumnInfo columnInfo = new ColumnInfo();
            columnInfo.setKey((String) nodeMap.get("Key"));
            columnInfo.setName((String) nodeMap.get("FieldName"));
            if (Objects.nonNull(bizColumnInfo)) {
                columnInfo.setBizColumnInfo(bizColumnInfo.getMutiLangColumnInfo());
            }
            columnInfo.setTableInfo(tableInfo.getMutiLangTableInfo());
            mutiLangTableInfo.addColumnInfo(columnInfo);
        }
    }
}
