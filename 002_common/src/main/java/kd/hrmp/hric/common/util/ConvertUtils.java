package kd.hrmp.hric.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.orm.query.QFilter;

/**
 * 类型转换工具
 */
public class ConvertUtils {

    /**
     * 转为字符串，null 转为空串
     *
     * @param o 值
     * @return 字符串
     */
    public static String toString(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * 转为 Long，null 或空串转为 null
     *
     * @param o 值
     * @return Long
     */
    public static Long toLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String text = toString(o).trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /**
     * 转为 Integer，null 或空串转为 0
     *
     * @param o 值
     * @return Integer
     */
    public static Integer toInteger(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        String text = toString(o).trim();
        return text.isEmpty() ? 0 : Integer.valueOf(text);
    }

    /**
     * 转为 boolean："true" 或 "1" 为真
     *
     * @param o 值
     * @return boolean
     */
    public static boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String text = toString(o).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 强制转换为调用方需要的类型
     *
     * @param o 值
     * @return 转换后的值
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object o) {
        return (T) o;
    }

    /**
     * 数组转为可修改的列表
     *
     * @param arr 数组
     * @return 列表
     */
    public static <T> List<T> transferArrayToList(T[] arr) {
        return arr == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(arr));
    }

    /**
     * 去掉过滤条件数组中的空条件
     *
     * @param filters 过滤条件
     * @return 非空的过滤条件
     */
    public static QFilter[] getQFilter(QFilter[] filters) {
        if (filters == null) {
            return new QFilter[0];
        }
        return Arrays.stream(filters).filter(Objects::nonNull).toArray(QFilter[]::new);
    }
}
