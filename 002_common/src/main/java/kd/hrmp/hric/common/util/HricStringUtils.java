package kd.hrmp.hric.common.util;

import java.util.Map;

/**
 * 字符串工具
 */
public class HricStringUtils {

    /**
     * 将模板中的 {name} 占位符替换为参数值
     *
     * @param template 模板
     * @param params 参数
     * @return 替换后的字符串
     */
    public static String replaceHold(String template, Map<String, String> params) {
        String result = template;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }
}
