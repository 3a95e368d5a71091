/*
 * Bean form of the middle-table metadata clear rule. Unlike the flags, the list of entity numbers
 * to clear is never null: it starts empty, and the setter replaces null with a new empty list.
 */
package kd.hrmp.hric.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 中间表元数据清理规则, 以JSON形式配置在基础配置中
 */
public class MidTableMetaDataClearRule {

    /**
     * 删除元数据时是否同时删除物理表
     */
    private boolean tableClear;

    /**
     * 是否清理全部中间表
     */
    private boolean clearAll;

    /**
     * 非全部清理时要清理的中间表实体编码
     */
    private List<String> clearMidTableEntityNumberList = new ArrayList<>(10);

    public MidTableMetaDataClearRule() {
    }

    public boolean isTableClear() {
        return tableClear;
    }

    public void setTableClear(boolean tableClear) {
        this.tableClear = tableClear;
    }

    public boolean isClearAll() {
        return clearAll;
    }

    public void setClearAll(boolean clearAll) {
        this.clearAll = clearAll;
    }

    public List<String> getClearMidTableEntityNumberList() {
        return clearMidTableEntityNumberList;
    }

    /**
     * Passing null leaves an empty list rather than null, so callers can iterate the getter's
     * result without a null check.
     */
    public void setClearMidTableEntityNumberList(List<String> clearMidTableEntityNumberList) {
        this.clearMidTableEntityNumberList = clearMidTableEntityNumberList == null
                ? new ArrayList<>(10) : clearMidTableEntityNumberList;
    }
}
