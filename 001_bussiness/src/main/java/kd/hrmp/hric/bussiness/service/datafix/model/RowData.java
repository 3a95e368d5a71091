package kd.hrmp.hric.bussiness.service.datafix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据修复查询结果的一行数据：主键列、主键值及各列信息
 */
public class RowData {

    /**
     * 主键列名
     */
    private String pkProName;

    /**
     * 主键值
     */
    private Object pkIdVal;

    /**
     * 各列信息
     */
    private final List<ColumnInfo> columnInfoVoList = new ArrayList<>(10);

    /**
     * 获取主键列名
     *
     * @return 主键列名
     */
    public String getPkProName() {
        return pkProName;
    }

    /**
     * 设置主键列名
     *
     * @param pkProName 主键列名
     * @return 当前对象
     */
    public RowData setPkProName(String pkProName) {
        this.pkProName = pkProName;
        return this;
    }

    /**
     * 获取主键值
     *
     * @return 主键值
     */
    public Object getPkIdVal() {
        return pkIdVal;
    }

    /**
     * 设置主键值
     *
     * @param pkIdVal 主键值
     * @return 当前对象
     */
    public RowData setPkIdVal(Object pkIdVal) {
        this.pkIdVal = pkIdVal;
        return this;
    }

    /**
     * 获取各列信息(可追加)
     *
     * @return 列信息集合
     */
    public List<ColumnInfo> getColumnInfoVoList() {
        return columnInfoVoList;
    }

    @Override
    public String toString() {
        return pkProName + "=" + pkIdVal + columnInfoVoList;
    }
}
