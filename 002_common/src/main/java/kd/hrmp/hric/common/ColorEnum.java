package kd.hrmp.hric.common;

/**
 * 状态颜色枚举: 计划状态(planstatus)、任务状态(taskstatus)、实施项初始化记录(isinitlog)共用的状态编码与展示颜色
 * 颜色值为选定的平台色板颜色(源码中无依据), 各状态颜色互不相同, 图表按颜色区分状态
 */
public enum ColorEnum {

    /**
     * A: 待配置/等待中/无初始化记录
     */
    TO_BE_CONFIGURED("A", "#FF991C"),

    /**
     * B: 执行中/处理中/有初始化记录
     */
    IN_EXECUTION("B", "#276FF5"),

    /**
     * C: 已完成
     */
    COMPLETED("C", "#1BA854"),

    /**
     * D: 已跳过(与已完成一样视为结束)
     */
    SKIPPED("D", "#999999"),

    /**
     * E: 回滚等待中
     */
    ROLLBACK_WAITING("E", "#FB2323"),

    /**
     * F: 回滚处理中
     */
    ROLLBACK_PROCESSING("F", "#A033FF");

    /**
     * 未知状态使用的默认字体颜色
     */
    private static final String DEFAULT_COLOR = "#212121";

    private final String status;

    private final String color;

    ColorEnum(String status, String color) {
        this.status = status;
        this.color = color;
    }

    /**
     * 获取颜色值
     *
     * @return 颜色, 如 #276FF5
     */
    public String getColor() {
        return color;
    }

    /**
     * 根据状态编码获取颜色
     *
     * @param status 状态编码
     * @return 对应颜色, 未知状态返回默认颜色
     */
    public static String getColorByStatus(String status) {
        for (ColorEnum colorEnum : values()) {
            if (colorEnum.status.equals(status)) {
                return colorEnum.color;
            }
        }
        return DEFAULT_COLOR;
    }
}
