/*
 * Stand-in for the platform class kd.hr.hbp.common.util.HRJSONUtils, written from this project's callers.
 */
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/** JSON reading and writing through fastjson. */
public class HRJSONUtils {

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object value) throws IOException {
        return value == null ? null : JSON.toJSONString(value);
    }
}
