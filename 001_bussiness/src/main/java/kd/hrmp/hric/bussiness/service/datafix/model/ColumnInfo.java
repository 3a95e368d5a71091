package kd.hrmp.hric.bussiness.service.datafix.model;

/**
 * 数据修复查询结果的列信息：列名及列值
 */
public class ColumnInfo {

    /**
     * 列名
     */
    private String columnName;

    /**
     * 列值
     */
    private Object columnVal;

    /**
     * 获取列名
     *
     * @return 列名
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * 设置列名
     *
     * @param columnName 列名
     * @return 当前对象
     */
    public ColumnInfo setColumnName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    /**
     * 获取列值
     *
     * @return 列值
     */
    public Object getColumnVal() {
        return columnVal;
    }

    /**
     * 设置列值
     *
     * @param columnVal 列值
     * @return 当前对象
     */
    public ColumnInfo setColumnVal(Object columnVal) {
        this.columnVal = columnVal;
        return this;
    }

    @Override
    public String toString() {
        return columnName + "=" + columnVal;
    }
}
