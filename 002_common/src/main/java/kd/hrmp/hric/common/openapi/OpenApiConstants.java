package kd.hrmp.hric.common.openapi;

/**
 * 初始化 OpenAPI 常量
 */
public interface OpenApiConstants {
}
