/*
 * Holds three localized general texts, for success, failure and an optional-field hint. Each is
 * loaded through ResManager.loadKDString only when getMsg calls its supplier, so no text is
 * resolved when the enum loads.
 */
package kd.hrmp.hric.common.constants.msg;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum CommonTipsEnum {

    EXECUTE_SUC(() -> ResManager.loadKDString("执行成功", "CommonTipsEnum_0", "hrmp-hric-common")),
    EXECUTE_FAIL(() -> ResManager.loadKDString("执行失败", "CommonTipsEnum_1", "hrmp-hric-common")),
    EXPLLAN(()-> ResManager.loadKDString("非必填，缓存表数据集成来源系统场景，请填写。", "CommonTipsEnum_2", "hrmp-hric-common"));


    private Supplier<String> messageSupplier;

    CommonTipsEnum(Supplier<String> messageSupplier) {
        this.messageSupplier = messageSupplier;
    }

    public String getMsg() {
        return messageSupplier.get();
    }
}
