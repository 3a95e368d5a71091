package kd.hrmp.hric.common.constants;

/**
 * 初始化数据清理常量
 */
public interface InitDataClearConstants {
}
