/*
 * Holds one localized log message, loaded through ResManager.loadKDString each time its supplier
 * runs rather than at enum load.
 */
package kd.hrmp.hric.common.constants.msg;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum LogMsgEnum {


    DATA_CLEAR_METADATA_CLEAR(() -> ResManager.loadKDString("元数据数清理开关已打开不执行缓存表动态生成任务。【数据清理】->【缓存表元数据】->【是否清理】", "LogMsgEnum_1", "hrmp-hric-common")),
    ;


    private Supplier<String> messageSupplier;

    LogMsgEnum(Supplier<String> messageSupplier) {
        this.messageSupplier = messageSupplier;
    }

    public String getMsg() {
        return messageSupplier.get();
    }

    /**
     * Returns the same text as getMsg; both run the supplier.
     */
    public String get() {
        return this.messageSupplier.get();
    }


}
