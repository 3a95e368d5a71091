package kd.hrmp.hric.common.constants;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 应用通用常量
 */
public interface AppConstants {

    /**
     * 配置实施项(itementryentity)的计划配置模式; A 为计划配置模式
     */
    List<String> CONFIG_MODE_LIST = ImmutableList.of("B", "C");

    /**
     * 集合初始容量
     */
    int LIST_SIZE = 10;

    /**
     * Map 初始容量
     */
    int MAP_SIZE = 16;

    /**
     * 整数 10
     */
    int INT_TEN = 10;

    /**
     * 整数 5
     */
    Integer INT_FIVE = 5;
}
