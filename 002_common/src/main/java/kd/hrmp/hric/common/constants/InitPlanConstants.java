package kd.hrmp.hric.common.constants;

/**
 * 初始化计划常量
 */
public interface InitPlanConstants {
}
