/*
 * Helpers for DynamicObject data and form models. Big text is stored as a pair: a summary in the
 * field itself and the full text in field_tag. It must be written through setBigText so that
 * getBigText can prefer the tag. Other helpers list an entity's property names, resolve the entity
 * behind basedata properties, copy named fields, and reorder or replace the rows of a form entry.
 */
package kd.hrmp.hric.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * DynamicObject 工具
 */
public class HricDynamicObjectUtils {

    /**
     * 大文本字段完整内容所在字段的后缀
     */
    private static final String TAG_SUFFIX = "_tag";

    /**
     * 大文本字段本身保存的摘要长度
     */
    private static final int SUMMARY_LENGTH = 255;

    /**
     * 读取大文本：优先取 field_tag 中的完整内容
     *
     * @param dyn 数据
     * @param field 字段
     * @return 文本
     */
    public static String getBigText(DynamicObject dyn, String field) {
        // The method falls back to the summary field only when the tag field is empty. For
        // example, if only title holds abc, the result is abc.
        String text = dyn.getString(field + TAG_SUFFIX);
        return HRStringUtils.isEmpty(text) ? ConvertUtils.toString(dyn.getString(field)) : text;
    }

    /**
     * 写入大文本：字段保存摘要，field_tag 保存完整内容
     *
     * @param dyn 数据
     * @param field 字段
     * @param value 文本
     */
    public static void setBigText(DynamicObject dyn, String field, String value) {
        // Null becomes an empty string, so clearBigText leaves both fields empty rather than null.
        String text = ConvertUtils.toString(value);
        // A 300-character value stores its first 255 characters in the field and all 300 in
        // field_tag. A shorter value is stored whole in both.
        dyn.set(field, text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH) : text);
        dyn.set(field + TAG_SUFFIX, text);
    }

    /**
     * 清空大文本
     *
     * @param dyn 数据
     * @param field 字段
     */
    public static void clearBigText(DynamicObject dyn, String field) {
        setBigText(dyn, field, "");
    }

    /**
     * 实体的全部字段（含分录标识），逗号分隔，用作查询字段
     *
     * @param entityNumber 实体编码
     * @return 字段列表
     */
    public static String getFieldByPage(String entityNumber) {
        // The names come from the entity type's top-level properties in their listed order, joined
        // with commas and no spaces.
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
            .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    /**
     * 基础资料字段引用的基础资料实体编码
     *
     * @param property 字段
     * @return 实体编码，非基础资料字段为 null
     */
    public static String getRelationBasedataNumberByProperty(IDataEntityProperty property) {
        // Single and multiple basedata properties each report their base entity id. Any other
        // property, or null, gives null.
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        return null;
    }

    /**
     * 基础资料是否同时有 number 和 name 字段
     *
     * @param type 基础资料类型
     * @return 是否都有
     */
    public static boolean entityContainsNumberAndName(BasedataEntityType type) {
        return type.getProperties().containsKey("number") && type.getProperties().containsKey("name");
    }

    /**
     * 将来源数据中指定的字段复制到目标数据
     *
     * @param source 来源
     * @param target 目标
     * @param fields 要复制的字段
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> fields) {
        // Each name in fields is read from the source and set on the target in the set's iteration
        // order.
        for (String field : fields) {
            target.set(field, source.get(field));
        }
    }

    /**
     * 分录行按所引用实施项的编码排序，并重排行号
     *
     * @param entryKey 分录标识
     * @param model 数据模型
     * @param view 页面
     */
    public static void entitySort(String entryKey, IDataModel model, IFormView view) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // A copy is sorted because the live collection is cleared and refilled next.
        List<DynamicObject> sorted = new ArrayList<>(rows);
        // List.sort is stable, so rows with equal keys keep their old relative order. Rows with no
        // referenced number have an empty key and sort first.
        sorted.sort(Comparator.comparing(HricDynamicObjectUtils::sortKey));
        rows.clear();
        rows.addAll(sorted);
        // seq is rewritten from 1 so that row numbers follow the new order before the entry
        // control is refreshed.
        for (int index = 0; index < rows.size(); index++) {
            rows.get(index).set("seq", index + 1);
        }
        view.updateView(entryKey);
    }

    /**
     * 行的排序键：第一个引用字段所引用数据的编码
     */
    private static String sortKey(DynamicObject row) {
        // Properties are scanned in declaration order, and the first value that is a DynamicObject
        // with a number property decides the key. A row referencing B02 therefore sorts after one
        // referencing A01.
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.get(property.getName());
            if (value instanceof DynamicObject && ((DynamicObject) value).containsProperty("number")) {
                return ConvertUtils.toString(((DynamicObject) value).getString("number"));
            }
        }
        return "";
    }

    /**
     * 用给定的行替换页面上同名分录的数据
     *
     * @param entryRows 分录行
     * @param model 数据模型
     */
    public static void updateEntry(DynamicObjectCollection entryRows, IDataModel model) {
        // The entry key is the rows' own type name, so the rows must belong to an entry with that
        // same key on this model.
        String entryKey = entryRows.getDynamicObjectType().getName();
        // Every existing row is removed before any new row is created, so the entry ends up
        // holding only copies of entryRows.
        model.deleteEntryData(entryKey);
        for (DynamicObject source : entryRows) {
            int row = model.createNewEntryRow(entryKey);
            DynamicObject target = model.getEntryRowEntity(entryKey, row);
            for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
                // id and seq are skipped so that each new row keeps the id and sequence number the
                // model gave it.
                if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                    target.set(property.getName(), source.get(property.getName()));
                }
            }
        }
    }
}
