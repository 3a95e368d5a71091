package kd.hrmp.hric.common.util;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 常用过滤条件
 */
public class QFilterUtils {

    /**
     * 可用状态的过滤条件（每次新建，调用方可继续 and）
     *
     * @return enable = 1
     */
    public static QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * 初始化引入的 HR 主数据（人员、组织、岗位等带版本的实体）的引用过滤：当前有效版本。
     * The field values follow the HR base layer's versioned entities (iscurrentversion "1" = current version, datastatus "1" = effective).
     *
     * @param formIds 引用的实体编码
     * @return 过滤条件，没有实体时为 null
     */
    public static QFilter getDataInitQFilter(List<String> formIds) {
        if (formIds == null || formIds.isEmpty()) {
            return null;
        }
        return new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
    }
}
