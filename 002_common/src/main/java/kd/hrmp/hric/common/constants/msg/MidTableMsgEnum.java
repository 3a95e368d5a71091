/*
 * Holds localized check and result messages, each loaded by ResManager.loadKDString each time
 * getMsg runs its supplier.
 */
package kd.hrmp.hric.common.constants.msg;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum MidTableMsgEnum {
    /**
     * The 20,000 limit lives only in this text; the enum enforces nothing.
     */
    MAX_EXPORT_SIZE(()->ResManager.loadKDString("引出数据不能超过2万条！", "MidTableMsgEnum_0",  "hrmp-hric-common")),
    CHECK_MSG_ONE(() ->ResManager.loadKDString("初始化状态为待初始化校验、初始化校验失败、业务校验失败、同步失败、回滚成功才能修订, 请检查。", "MidTableMsgEnum_1",  "hrmp-hric-common")),
    CHECK_MSG_TWO(() -> ResManager.loadKDString("勾选数据不存在。", "MidTableMsgEnum_2", "hrmp-hric-common")),
    CHECK_MSG_THREE(() -> ResManager.loadKDString("所勾选的数据中有初始化状态不相同，请勾选初始化状态相同数据。", "MidTableMsgEnum_3", "hrmp-hric-common")),
    MSG_SAVE(() -> ResManager.loadKDString("保存", "MidTableMsgEnum_4", "hrmp-hric-common")),
    MSG_MODIFY(() -> ResManager.loadKDString("修改", "MidTableMsgEnum_5", "hrmp-hric-common")),
    /**
     * Takes four slots; String.format(MSG_RESULT.getMsg(), 10, MSG_SAVE.getMsg(), 8, 2) reports 10
     * records in total, with the save text before 8 successes and 2 failures.
     */
    MSG_RESULT(() -> ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条，失败%4$s条", "MidTableMsgEnum_6", "hrmp-hric-common"));


    ;


    private Supplier<String> messageSupplier;

    MidTableMsgEnum(Supplier<String> messageSupplier) {
        this.messageSupplier = messageSupplier;
    }

    public String getMsg() {
        return messageSupplier.get();
    }
}
