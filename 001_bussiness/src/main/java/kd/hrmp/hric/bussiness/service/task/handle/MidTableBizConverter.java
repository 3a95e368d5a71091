/*
 * Turns mid-table rows into business objects for the sync step. The constructor reads the business
 * and mid-table metadata and the import template once, and builds the field mappings from them.
 * convert then walks those mappings for each row. It converts and checks each value, sets it on
 * the header or on one row per entry, and gathers every problem into one error text. Base data
 * lookups are cached for the life of the instance, so rows converted by the same instance share
 * earlier query results, including misses.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.setter.PropertySetterFactory;
import kd.hrmp.hric.common.util.ControlUtils;
import kd.hrmp.hric.common.util.HricObjectUtils;

/**
 * 中间表数据转为业务数据: 按引入模板的字段对应(缓存表字段 numberalias - 业务字段 entitynumber)给业务数据赋值,
 * 同时按业务字段校验必录、类型、长度、枚举值和基础资料引用
 */
final class MidTableBizConverter {

    private static final String BILL_HEAD = "billhead";

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private final MainEntityType entityType;

    private final List<FieldMapping> mappings = new ArrayList<>();

    /**
     * 已查到的基础资料: 基础资料实体|导入属性 - 属性值 - 基础资料
     */
    private final Map<String, Map<String, Optional<DynamicObject>>> baseDataCache = new HashMap<>();

    /**
     * @param midTableNumber 中间表
     * @param entityNumber 业务实体
     */
    MidTableBizConverter(String midTableNumber, String entityNumber) {
        // An empty business entity number stops construction with an exception that names the mid
        // table, before any metadata is loaded.
        if (HRStringUtils.isEmpty(entityNumber)) {
            throw new KDHricException(ResManager.loadKDString("缓存表{0}没有对应的业务对象，请检查初始化引入模板。",
                    "MidTableBizConverter_0", "hrmp-hric-business", midTableNumber));
        }
        this.entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        MainEntityType midType = MetadataServiceHelper.getDataEntityType(midTableNumber);
        DynamicObject template = InitTemplateServiceHelper.getInitTemplateByMidNumber(midTableNumber);
        // Mappings are fixed here and convert only reads them, so template changes made after
        // construction are not seen by this instance.
        buildMappings(template.getDynamicObjectCollection("treeentryentity"), midType);
    }

    /**
     * 引入模板中导入的字段: 所属的表头或分录由上级标题行决定
     */
    private void buildMappings(DynamicObjectCollection templateRows, MainEntityType midType) {
        // The first pass indexes every template row by id, so the second pass can find a field's
        // heading row through its pid.
        Map<Long, DynamicObject> rowById = new HashMap<>();
        for (DynamicObject row : templateRows) {
            rowById.put(row.getLong("id"), row);
        }
        for (DynamicObject row : templateRows) {
            // Heading rows only group fields, and rows not marked for import are ignored.
            if (row.getBoolean("istablehead") || !row.getBoolean("isimport")) {
                continue;
            }
            String bizField = row.getString("entitynumber");
            // The mid-table column is the numberalias when it is set, otherwise the business field
            // number. A field for which the mid table has no property is skipped without an error.
            String midField = HRStringUtils.isEmpty(row.getString("numberalias")) ? bizField : row.getString("numberalias");
            if (HRStringUtils.isEmpty(bizField) || !midType.getProperties().containsKey(midField)) {
                continue;
            }
            // Only the part after the last dot is the field key. For example "entryentity.name"
            // becomes "name", and a plain "name" stays as it is because lastIndexOf returns -1.
            bizField = bizField.substring(bizField.lastIndexOf('.') + 1);
            if ("id".equals(bizField) || "seq".equals(bizField) || "pid".equals(bizField)) {
                // 内码、上级内码不从缓存表赋值
                continue;
            }
            // The heading row decides where the field lives. Its entitynumber names an entry,
            // while billhead, the entity's own name or a missing heading all mean the header,
            // which is entryKey null.
            DynamicObject head = rowById.get(row.getLong("pid"));
            String entryKey = head == null ? null : head.getString("entitynumber");
            if (BILL_HEAD.equals(entryKey) || entityType.getName().equals(entryKey)) {
                entryKey = null;
            }
            // A field is dropped without an error when its entry key is not an EntryProp or when
            // its key does not exist on the target.
            IDataEntityProperty property = getBizProperty(entryKey, bizField);
            if (property == null) {
                continue;
            }
            // The display name used in error messages has every asterisk removed, so "*Name" gives
            // "Name". An empty or null name falls back to the property name.
            String name = Optional.ofNullable(row.getString("entityname")).map(it -> it.replace("*", "")).orElse("");
            mappings.add(new FieldMapping(midField, entryKey, property,
                    HRStringUtils.isEmpty(name) ? property.getName() : name, row.getString("importprop")));
        }
    }

    /**
     * Looks the field up on the header when entryKey is null, otherwise on the item type of that
     * entry. Null means there is no such field.
     */
    private IDataEntityProperty getBizProperty(String entryKey, String bizField) {
        if (entryKey == null) {
            return entityType.getProperties().get(bizField);
        }
        IDataEntityProperty entry = entityType.getProperties().get(entryKey);
        if (!(entry instanceof EntryProp)) {
            return null;
        }
        return ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties().get(bizField);
    }

    /**
     * 转换一行中间表数据
     *
     * @param midRow 中间表数据
     * @return 业务数据与错误信息
     */
    Result convert(DynamicObject midRow) {
        DynamicObject bizObject = new DynamicObject(entityType);
        // Entry rows are created on first use, one per entry key. All fields of the same entry in
        // one mid-table row therefore land in the same entry row.
        Map<String, DynamicObject> entryRows = new LinkedHashMap<>();
        StringBuilder errors = new StringBuilder();
        // Every mapping is processed even after an error, so the message lists all problems of the
        // row in mapping order.
        for (FieldMapping mapping : mappings) {
            Object value = midRow.get(mapping.midField);
            // An empty value is never written. It only adds an error when the business field is
            // required.
            if (HricObjectUtils.isEmpty(value)) {
                if (isMustInput(mapping.property)) {
                    errors.append(ResManager.loadKDString("必录字段{0}的值不能为空;", "MidTableBizConverter_1",
                            "hrmp-hric-business", mapping.name));
                }
                continue;
            }
            DynamicObject target = mapping.entryKey == null ? bizObject
                    : entryRows.computeIfAbsent(mapping.entryKey, key -> newEntryRow(bizObject, key));
            setValue(target, mapping, value, errors);
        }
        // The business object is returned even when errors exist, so callers must check isSuccess
        // before using it.
        return new Result(bizObject, errors.toString());
    }

    private static boolean isMustInput(IDataEntityProperty property) {
        // && binds tighter than ||, so this is true for a required FieldProp or a required
        // MulBasedataProp. No other property kind is treated as required.
        return property instanceof FieldProp && ((FieldProp) property).isMustInput()
                || property instanceof MulBasedataProp && ((MulBasedataProp) property).isMustInput();
    }

    private DynamicObject newEntryRow(DynamicObject bizObject, String entryKey) {
        EntryProp entryProp = (EntryProp) entityType.getProperties().get(entryKey);
        DynamicObject entryRow = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
        // The new row is added to the entry collection at once, so it is already part of bizObject
        // before any value is set on it.
        bizObject.getDynamicObjectCollection(entryKey).add(entryRow);
        return entryRow;
    }

    /**
     * Checks run in a fixed order: base data lookup, then type conversion, then combo option, then
     * text length. The first failure for a field appends one message and leaves that field unset.
     */
    private void setValue(DynamicObject target, FieldMapping mapping, Object value, StringBuilder errors) {
        IDataEntityProperty property = mapping.property;
        // Multilingual values are checked through their current-locale text. Other values are
        // trimmed, so " 12 " is checked as "12".
        String text = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString().trim();
        if (property instanceof BasedataProp) {
            DynamicObject baseData = findBaseData(((BasedataProp) property).getBaseEntityId(), mapping.importProp, text);
            if (baseData == null) {
                errors.append(notExistMsg(mapping, text));
            } else {
                target.set(property.getName(), baseData);
            }
            return;
        }
        if (property instanceof MulBasedataProp) {
            setMulBaseData(target, mapping, text, errors);
            return;
        }
        Object converted;
        try {
            // NumberFormatException from the numeric parsers is an IllegalArgumentException. Text
            // such as "abc" for a long field therefore ends up here as a type error.
            converted = convertValue(property, value, text);
        } catch (IllegalArgumentException | ParseException ex) {
            errors.append(ResManager.loadKDString("字段{0}的值{1}类型不正确;", "MidTableBizConverter_2",
                    "hrmp-hric-business", mapping.name, text));
            return;
        }
        // The text must equal one of the field's option values. The converted value is not used
        // for this test.
        if (property instanceof ComboProp && !ControlUtils.getComboValueSet(property).contains(text)) {
            errors.append(ResManager.loadKDString("枚举字段{0}匹配不到下拉选项：{1};", "MidTableBizConverter_5",
                    "hrmp-hric-business", mapping.name, text));
            return;
        }
        if (property instanceof TextProp) {
            int maxLength = ((TextProp) property).getMaxLenth();
            // Multilingual and large text count characters, while other text counts UTF-8 bytes.
            // "张三" is 2 characters but 6 bytes, so with a maximum of 5 it passes as large text and
            // fails as plain text. A maximum of 0 or less means no limit.
            int length = property instanceof MuliLangTextProp || property instanceof LargeTextProp
                    ? text.length() : text.getBytes(StandardCharsets.UTF_8).length;
            if (maxLength > 0 && length > maxLength) {
                errors.append(ResManager.loadKDString("字段{0}的值长度超过最大长度{1};", "MidTableBizConverter_3",
                        "hrmp-hric-business", mapping.name, maxLength));
                return;
            }
        }
        // Only a value that passed every check reaches the property setter, which writes it into
        // the target row.
        PropertySetterFactory.createSetter(property).midTblDyc2BizEntityDyc(target, converted);
    }

    /**
     * Maps the raw value to the Java type of the property. Values that are already numbers are
     * narrowed with longValue or intValue, and text is parsed. For example "12" gives 12, while
     * "1.5" for an integer field throws and becomes a type error.
     */
    private static Object convertValue(IDataEntityProperty property, Object value, String text) throws ParseException {
        if (property instanceof LongProp) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        }
        if (property instanceof IntegerProp) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        }
        if (property instanceof DecimalProp) {
            return value instanceof BigDecimal ? value : new BigDecimal(text);
        }
        if (property instanceof BooleanProp) {
            if (value instanceof Boolean) {
                return value;
            }
            // The accepted texts are "1" and "0", and "true" or "false" in any case. Anything
            // else, such as "yes", is a type error.
            if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException(text);
        }
        if (property instanceof DateTimeProp) {
            return value instanceof Date ? value : parseDate(text);
        }
        if (property instanceof TextProp || property instanceof ComboProp) {
            // Multilingual text keeps its locale string, so all its languages are set. Any other
            // text or combo value is set as the trimmed text.
            return property instanceof MuliLangTextProp && value instanceof ILocaleString ? value : text;
        }
        // Other property kinds pass the raw value through unchanged.
        return value;
    }

    /**
     * Tries the full date-time pattern first and then the date-only one. Non-lenient parsing
     * rejects out-of-range parts such as month 13 instead of rolling them over. If neither pattern
     * fits, the last ParseException is thrown.
     */
    private static Date parseDate(String text) throws ParseException {
        ParseException last = null;
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ex) {
                last = ex;
            }
        }
        throw last;
    }

    /**
     * All or nothing: items are split on commas, trimmed, and empty ones are dropped, so "A, B,,C"
     * looks up A, B and C. If any item is missing, one message lists all missing items and no row
     * is added.
     */
    private void setMulBaseData(DynamicObject target, FieldMapping mapping, String text, StringBuilder errors) {
        MulBasedataProp property = (MulBasedataProp) mapping.property;
        List<DynamicObject> baseDataList = new ArrayList<>();
        List<String> notExists = new ArrayList<>();
        for (String item : Splitter.on(',').trimResults().omitEmptyStrings().split(text)) {
            DynamicObject baseData = findBaseData(property.getBaseEntityId(), mapping.importProp, item);
            if (baseData == null) {
                notExists.add(item);
            } else {
                baseDataList.add(baseData);
            }
        }
        if (!notExists.isEmpty()) {
            errors.append(notExistMsg(mapping, String.join(",", notExists)));
            return;
        }
        // Found items are appended to the existing collection, each as a row holding both the base
        // data object and its primary key.
        DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
        for (DynamicObject baseData : baseDataList) {
            DynamicObject row = new DynamicObject(property.getDynamicCollectionItemPropertyType());
            row.set("fbasedataid", baseData);
            row.set("fbasedataid_id", baseData.getPkValue());
            rows.add(row);
        }
    }

    private static String notExistMsg(FieldMapping mapping, String text) {
        return ResManager.loadKDString("字段{0}所对应值{1}在基础资料中不存在;", "MidTableBizConverter_4",
                "hrmp-hric-business", mapping.name, text);
    }

    /**
     * 按导入属性(默认编码)查基础资料
     */
    private DynamicObject findBaseData(String baseEntityId, String importProp, String value) {
        // The import property defaults to number. The cache is keyed first by base entity and
        // property, then by the value.
        String prop = HRStringUtils.isEmpty(importProp) ? "number" : importProp;
        Map<String, Optional<DynamicObject>> cache = baseDataCache.computeIfAbsent(baseEntityId + "|" + prop,
                key -> new HashMap<>());
        // A miss is cached as an empty Optional, so a value that does not exist is queried only
        // once per instance. The query loads id and the import property of the record whose
        // property equals the value.
        return cache.computeIfAbsent(value, key -> Optional.ofNullable(new HRBaseServiceHelper(baseEntityId)
                .queryOne("id," + prop, new QFilter[]{new QFilter(prop, QCP.equals, key)}))).orElse(null);
    }

    /**
     * 缓存表字段与业务字段的对应
     */
    private static final class FieldMapping {

        private final String midField;

        /**
         * Null for a header field, otherwise the key of the entry that holds the field.
         */
        private final String entryKey;

        private final IDataEntityProperty property;

        /**
         * Display name used in every error message for this field.
         */
        private final String name;

        /**
         * Base data property matched by findBaseData; empty means number.
         */
        private final String importProp;

        private FieldMapping(String midField, String entryKey, IDataEntityProperty property, String name,
                             String importProp) {
            this.midField = midField;
            this.entryKey = entryKey;
            this.property = property;
            this.name = name;
            this.importProp = importProp;
        }
    }

    /**
     * 转换结果
     */
    static final class Result {

        private final DynamicObject bizObject;

        private final String errorMsg;

        private Result(DynamicObject bizObject, String errorMsg) {
            this.bizObject = bizObject;
            this.errorMsg = errorMsg;
        }

        DynamicObject getBizObject() {
            return bizObject;
        }

        String getErrorMsg() {
            return errorMsg;
        }

        /**
         * Success means no error text was collected.
         */
        boolean isSuccess() {
            return HRStringUtils.isEmpty(errorMsg);
        }
    }
}
