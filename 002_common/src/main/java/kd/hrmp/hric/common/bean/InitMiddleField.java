/*
 * Plain bean that describes one middle-table field for batch modification: its type, display name,
 * text length limit and combo options. Nothing is validated here, and any field that is never set
 * keeps its default.
 */
package kd.hrmp.hric.common.bean;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.ComboItem;

/**
 * 中间表字段信息(批量修改用), 以JSON形式缓存在页面中
 */
public class InitMiddleField {

    /**
     * 字段类型, 字段元数据类的简单类名, 如 TextField
     */
    private String fieldType;

    /**
     * 字段名称
     */
    private LocaleString fieldName;

    /**
     * 文本字段的最大长度
     */
    private int length;

    /**
     * 下拉字段的选项
     */
    private List<ComboItem> itemList;

    public InitMiddleField() {
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * An int, so it reads 0 when never set, for example on a combo field that has no length.
     */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public List<ComboItem> getItemList() {
        return itemList;
    }

    /**
     * Stores the list reference as given. It stays null for fields that have no combo options.
     */
    public void setItemList(List<ComboItem> itemList) {
        this.itemList = itemList;
    }
}
