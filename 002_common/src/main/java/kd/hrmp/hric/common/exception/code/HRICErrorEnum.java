/*
 * Error codes for initialization, each with a localized message. get() pairs the code with the
 * message loaded at call time, so every call yields a new ErrorCode.
 */
package kd.hrmp.hric.common.exception.code;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 初始化错误码枚举; 错误码为选定值
 */
public enum HRICErrorEnum {

    /**
     * JSON 解析失败
     */
    JSON_PARSE_ERROR("hric.json.parse.error",
            () -> ResManager.loadKDString("JSON解析失败。", "HRICErrorEnum_0", "hrmp-hric-common", new Object[0])),

    /**
     * 任务正在处理中, 消息参数为任务名称
     */
    TASK_IN_PROCESSING_ERROR("hric.task.in.processing",
            () -> ResManager.loadKDString("任务“%s”正在处理中，请稍后再试。", "HRICErrorEnum_1", "hrmp-hric-common", new Object[0])),

    /**
     * 任务正在处理中(获取锁失败)
     */
    TASK_PROCESSING_ERROR("hric.task.processing",
            () -> ResManager.loadKDString("任务正在处理中，请稍后再试。", "HRICErrorEnum_2", "hrmp-hric-common", new Object[0])),

    /**
     * 计划或任务处理失败
     */
    PLAN_OR_TASK_ERROR("hric.plan.or.task.error",
            () -> ResManager.loadKDString("计划或任务处理失败，请稍后再试或联系系统管理员。", "HRICErrorEnum_3", "hrmp-hric-common", new Object[0]));

    private final String code;

    /**
     * The message is loaded only when get() runs, not once when the enum is initialized, so each
     * ErrorCode gets a freshly loaded message.
     */
    private final Supplier<String> messageSupplier;

    HRICErrorEnum(String code, Supplier<String> messageSupplier) {
        this.code = code;
        this.messageSupplier = messageSupplier;
    }

    /**
     * 获取错误码
     *
     * @return 错误码及当前语言的消息
     */
    public ErrorCode get() {
        // For TASK_IN_PROCESSING_ERROR, the returned message keeps its %s placeholder. The task
        // name comes from the args passed to KDHricException.
        return new ErrorCode(code, messageSupplier.get());
    }
}
