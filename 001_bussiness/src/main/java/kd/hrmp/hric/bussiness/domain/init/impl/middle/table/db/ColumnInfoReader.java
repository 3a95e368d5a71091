/*
 * Contract for reading a table's column descriptions as ColumnInfo objects, by table name.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table.db;

import java.util.List;

import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.ColumnInfo;

/**
 * 字段属性读取接口
 *
 */
public interface ColumnInfoReader {

    List<ColumnInfo> read(String tableName);
}
