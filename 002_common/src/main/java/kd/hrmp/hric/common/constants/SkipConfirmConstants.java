/*
 * Holds keys for the hric_skipconfirm form: two buttons, the reason field, and two keys for batch
 * or single-record skipping.
 */
package kd.hrmp.hric.common.constants;

/**
 * 跳过确认
 */
public interface SkipConfirmConstants {

    String ENTITY_NAME              = "hric_skipconfirm";
    String BTN_CONFIRM              = "confirm";//确认
    String BTN_CANCEL               = "cancelskip";//取消
    String SKIP_REASON              = "reason";//原因

    String SKIP_CONFIRM_FOR_BATCH = "skipConfirmForBatch";//批量可跳过确认
    String SKIP_CONFIRM_FOR_SINGLE = "skipConfirmForSingle";//单条可以跳过确认
}
