/*
 * Defines a fixed set of custom OpenAPI error codes. Each constant pairs a constant code string
 * with a supplier of its localized message, read through getCode and getErrorMsg.
 */
package kd.hrmp.hric.common.openapi;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 初始化 OpenAPI 自定义错误码, 发布到 OpenAPI 的错误码分录; 错误码为选定值
 */
public enum ApiErrorCodeCustom {

    /**
     * 总计划编码错误
     */
    PLAN_NUMBER("hric_plannumber_error",
            () -> ResManager.loadKDString("总计划编码错误。", "ApiErrorCodeCustom_0", "hrmp-hric-common", new Object[0])),

    /**
     * 批次号错误(已存在)
     */
    BATCH_NUMBER("hric_batchnumber_error",
            () -> ResManager.loadKDString("批次号错误，该批次号已存在。", "ApiErrorCodeCustom_1", "hrmp-hric-common", new Object[0]));

    private final String code;

    /**
     * This is held as a supplier, so the resource lookup runs each time get is called rather than
     * once when the enum constants are created.
     */
    private final Supplier<String> errorMsg;

    ApiErrorCodeCustom(String code, Supplier<String> errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public String getCode() {
        return code;
    }

    /**
     * 获取错误描述
     *
     * @return 当前语言的错误描述
     */
    public Supplier<String> getErrorMsg() {
        return errorMsg;
    }
}
