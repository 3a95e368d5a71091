/*
 * Maps an entity property to an OpenAPI parameter type name and a JSON example value.
 * getPropertyType first tests the concrete property class and then falls back to the property's
 * Java value class. getDefaultValue switches on the resulting type name, so the type and the
 * example always agree. A null property counts as String.
 */
package kd.hrmp.hric.common.openapi;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

/**
 * 初始化 OpenAPI 工具: 由中间表字段得到参数类型和示例值
 */
public class OpenApiHricUtils {

    private static final String TYPE_STRING = "String";
    private static final String TYPE_LONG = "Long";
    private static final String TYPE_INTEGER = "Integer";
    private static final String TYPE_BIGDECIMAL = "BigDecimal";
    private static final String TYPE_BOOLEAN = "Boolean";
    private static final String TYPE_DATE = "Date";

    private OpenApiHricUtils() {
    }

    /**
     * 获取字段对应的 OpenAPI 参数类型
     *
     * @param property 中间表字段, 可为空
     * @return String、Long、Integer、BigDecimal、Boolean 或 Date, 其它字段(文本、下拉、基础资料等)为 String
     */
    public static String getPropertyType(IDataEntityProperty property) {
        if (property == null) {
            return TYPE_STRING;
        }
        if (property instanceof DateTimeProp) {
            return TYPE_DATE;
        }
        if (property instanceof LongProp) {
            return TYPE_LONG;
        }
        if (property instanceof IntegerProp) {
            return TYPE_INTEGER;
        }
        if (property instanceof DecimalProp) {
            return TYPE_BIGDECIMAL;
        }
        if (property instanceof BooleanProp) {
            return TYPE_BOOLEAN;
        }
        // Properties of any other class, such as text or basedata, are judged by their value
        // class. For example, a property whose value class is long yields Long even though it is
        // not a LongProp.
        return getTypeByValueClass(property.getPropertyType());
    }

    /**
     * 获取字段的示例值(JSON 写法)
     *
     * @param property 中间表字段, 可为空
     * @return 示例值
     */
    public static String getDefaultValue(IDataEntityProperty property) {
        // The case labels are the class's constant strings, so any type name not listed, String
        // included, falls to the quoted text example.
        switch (getPropertyType(property)) {
            case TYPE_LONG:
            case TYPE_INTEGER:
                return "0";
            case TYPE_BIGDECIMAL:
                return "0.00";
            case TYPE_BOOLEAN:
                return "false";
            case TYPE_DATE:
                // A DateProp gets a quoted date only, while every other Date-typed property gets a
                // quoted date and time, so both are valid JSON strings.
                return property instanceof DateProp ? "\"2023-01-01\"" : "\"2023-01-01 00:00:00\"";
            default:
                return "\"example\"";
        }
    }

    /**
     * Primitive and boxed classes both match, and any subclass of java.util.Date maps to Date.
     */
    private static String getTypeByValueClass(Class<?> valueClass) {
        if (valueClass == Long.class || valueClass == long.class) {
            return TYPE_LONG;
        }
        if (valueClass == Integer.class || valueClass == int.class) {
            return TYPE_INTEGER;
        }
        if (valueClass == BigDecimal.class) {
            return TYPE_BIGDECIMAL;
        }
        if (valueClass == Boolean.class || valueClass == boolean.class) {
            return TYPE_BOOLEAN;
        }
        // The null test comes first because isAssignableFrom throws on a null argument. A null
        // class therefore ends as String.
        if (valueClass != null && Date.class.isAssignableFrom(valueClass)) {
            return TYPE_DATE;
        }
        return TYPE_STRING;
    }
}
