/*
 * Overwrites selected attributes of a designer item map with fixed values from one shared static
 * template. maskItem only touches keys the item already has. A template value written as {Name} is
 * replaced by the item's own Name entry. The Features entry is merged into the item's existing
 * features map instead of replacing it.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.util;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * @Description 填充字段非必填的属性
 */
public class MaskUtils {

    private static final Map<String, Object> MASK_MAP = Maps.newHashMap();
    static {
        MASK_MAP.put("Inherit", false);
        MASK_MAP.put("MustInput", false);
        // The braces mark a reference, so FieldId receives the item's own Id value.
        MASK_MAP.put("FieldId", "{Id}");
        MASK_MAP.put("Hidden", false);
        MASK_MAP.put("DefValue", null);
        MASK_MAP.put("EmptyText", "");
        MASK_MAP.put("Encrypt", false);
        MASK_MAP.put("LockedEmptyTip", "");
        MASK_MAP.put("Suffix", "");
        Map<String, Object> features = Maps.newHashMap();
        features.put("Importable", true);
        MASK_MAP.put("Features", features);
    }

    public static void maskItem(Map<String, Object> itemMap) {
        getMaskMap().keySet().forEach(key -> {
            if (itemMap.containsKey(key)) {
                if ("Features".equals(key)) {
                    // The item's Features value must already be a map. The template flags are put
                    // into it, so its other feature entries stay.
                    Map<String, Object> featuresMap = (Map<String, Object>) itemMap.get(key);
                    Map<String, Object> features = (Map<String, Object>) getMaskInfo("Features", itemMap);
                    featuresMap.putAll(features);
                } else {
                    itemMap.put(key, getMaskInfo(key, itemMap));
                }
            }
        });
    }

    private static Object getMaskInfo(String key, Map<String, Object> itemMap) {
        Object val = getMaskMap().get(key);
        if (String.class.isInstance(val)) {
            String maskVal = (String)val;
            if (maskVal.startsWith("{") && maskVal.endsWith("}")) {
                // For example, '{Id}' strips to 'Id' and returns itemMap.get("Id"), which is null
                // when the item has no Id.
                String mapKey = maskVal.replace("{", "").replace("}", "");
                return itemMap.get(mapKey);
            }
        }
        return val;
    }

    private static Map<String, Object> getMaskMap() {
        return MASK_MAP;
    }

}
