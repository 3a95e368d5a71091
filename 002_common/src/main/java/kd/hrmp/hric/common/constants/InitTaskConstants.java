package kd.hrmp.hric.common.constants;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 初始化任务常量
 */
public interface InitTaskConstants {

    /**
     * 任务翻页范围内的任务状态: 已生成的任务(不含 Z 待生成); 取值为选定值
     */
    List<String> STATUS_LIST = ImmutableList.of("A", "B", "C", "D", "E", "F");
}
