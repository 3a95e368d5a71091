package kd.hrmp.hric.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 应用级缓存（跨请求、后台任务共享），值以字符串保存，非字符串值按 JSON 保存
 */
public class HricCacheUtils {

    private static final String REGION = "hrmp-hric";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /**
     * 读取缓存
     *
     * @param key 键
     * @param clazz 值类型
     * @return 值，没有时为 null
     */
    public static <T> T get(String key, Class<T> clazz) {
        String value = cache().get(key);
        if (value == null || clazz == String.class) {
            return clazz.cast(value);
        }
        return JSON.parseObject(value, clazz);
    }

    /**
     * 写入缓存
     *
     * @param key 键
     * @param value 值
     * @return 是否写入
     */
    public static boolean put(String key, Object value) {
        if (key == null || value == null) {
            return false;
        }
        cache().put(key, value instanceof String ? value : JSON.toJSONString(value));
        return true;
    }

    /**
     * 删除缓存
     *
     * @param key 键
     */
    public static void remove(String key) {
        cache().remove(key);
    }
}
