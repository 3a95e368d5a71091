/*
 * Holds the localized error messages for combining implementation items; each text is loaded by
 * ResManager.loadKDString when getMsg runs its supplier.
 */
package kd.hrmp.hric.common.constants.msg;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum ImplItemMsgEnum {

    GE_TWO_SAME_BIZ_SUBAREA_IMPL_ITEM_COMPOSE(()->ResManager.loadKDString("请选择至少两个同一个业务子领域下数据来源相同的基础实施项进行组合", "ImplItemMsgEnum_0", "hrmp-hric-common")),
    COMPOSED_IMPL_ITEM_NOT_SUPPORTED(()->ResManager.loadKDString("组合实施项不支持再次组合", "ImplItemMsgEnum_1", "hrmp-hric-common")),
    MANUAL_IMPL_ITEM_NOT_SUPPORTED(()->ResManager.loadKDString("数据来源不同的实施项不支持组合", "ImplItemMsgEnum_2", "hrmp-hric-common")),
    SAME_BIZ_SUBAREA_IMPL_ITEM_COMPOSE(()->ResManager.loadKDString("只能将同一个业务子领域下的实施项进行组合", "ImplItemMsgEnum_3", "hrmp-hric-common")),
    /**
     * The limits 10 and 2 exist only in the message text; nothing in this enum checks a count.
     */
    LE_TEN_IMPL_ITEM_COMPOSE(()->ResManager.loadKDString("最多选择10个基础实施项进行组合", "ImplItemMsgEnum_4", "hrmp-hric-common")),
    GE_TWO_IMPL_ITEM_COMPOSE(()->ResManager.loadKDString("请至少选个2个基础实施项进行组合", "ImplItemMsgEnum_5", "hrmp-hric-common")),
    /**
     * Takes two arguments: String.format(SUB_IMPL_ITEM_NOT_SUPPORTED.getMsg(), "A", "B") puts A in
     * the first slot and B in the second.
     */
    SUB_IMPL_ITEM_NOT_SUPPORTED(()->ResManager.loadKDString("%1$s已经是%2$s的子实施项，不能再用来组合", "ImplItemMsgEnum_6", "hrmp-hric-common")),
    ;


    private Supplier<String> messageSupplier;

    ImplItemMsgEnum(Supplier<String> messageSupplier) {
        this.messageSupplier = messageSupplier;
    }

    public String getMsg() {
        return messageSupplier.get();
    }
}
