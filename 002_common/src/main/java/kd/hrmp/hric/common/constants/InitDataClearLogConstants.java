package kd.hrmp.hric.common.constants;

/**
 * 初始化数据清理日志常量
 */
public interface InitDataClearLogConstants {
}
