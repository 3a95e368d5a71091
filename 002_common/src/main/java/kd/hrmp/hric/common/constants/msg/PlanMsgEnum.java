/*
 * Supplies the localized prompt and message texts for implementation plans, such as selection
 * hints, skip confirmations, date-range checks, empty or duplicate field errors, batch assignment
 * results and task notifications. Each constant holds a supplier that asks ResManager for its text
 * by a key of the form PlanMsgEnum_N in the hrmp-hric-common resource project, with the Chinese
 * text given as the default. Callers read a text through getMsg or get. Many texts are format
 * templates with %s or positional %1$s-style placeholders, and short fragments like the date names
 * and comparison words are meant to be placed into them.
 */
package kd.hrmp.hric.common.constants.msg;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划消息枚举类
 */
public enum PlanMsgEnum {

    /**
     * 请选中一行再进行操作
     */
    NO_SELECT_MSG(() -> ResManager.loadKDString("请选中一行再进行操作", "PlanMsgEnum_0", "hrmp-hric-common", new Object[0])),

    /**
     * 不允许跳过的实施项
     */
    SKIP_STRONG_MSG(() -> ResManager.loadKDString("“%s”实施项为必须执行的实施项，且没有初始化记录，不允许跳过。", "PlanMsgEnum_1", "hrmp-hric-common", new Object[0])),
    /**
     * 非强校验可跳过的实施项
     */
    SKIP_WEAK_MSG(() -> ResManager.loadKDString("“%1$s”实施项没有初始化记录，且总计划中有其它实施项依赖此实施项，跳过将会导致“%2$s”实施项数据问题。", "PlanMsgEnum_2", "hrmp-hric-common", new Object[0])),
    /**
     * 是否确认跳过
     */
    SKIP_TITLI_MSG(() -> ResManager.loadKDString("是否确认跳过？", "PlanMsgEnum_3", "hrmp-hric-common", new Object[0])),
    /**
     * 该日期类型的小于大于日期提示
     */
    DATE_TIP_MSG(() -> ResManager.loadKDString("计划开始日期不能晚于计划完成日期；", "PlanMsgEnum_4", "hrmp-hric-common", new Object[0])),
    /**
     * 子计划的“计划开始日期”（或子计划的“计划完成日期”）“早于”（或“晚于”）父计划的“计划完成日期”（或父计划的“计划开始日期”）
     */
    SON_DATE_TIP_MSG(() -> ResManager.loadKDString("子计划的计划%1$s不能%2$s父计划的计划%3$s；", "PlanMsgEnum_5", "hrmp-hric-common", new Object[0])),
    /**
     * 开始日期
     */
    START_DATA_TIP(() -> ResManager.loadKDString("开始日期", "PlanMsgEnum_6", "hrmp-hric-common", new Object[0])),
    /**
     * 完成日期
     */
    END_DATA_TIP(() -> ResManager.loadKDString("完成日期", "PlanMsgEnum_7", "hrmp-hric-common", new Object[0])),
    /**
     * 早于
     */
    LESSTHAN_TIP(() -> ResManager.loadKDString("早于", "PlanMsgEnum_8", "hrmp-hric-common", new Object[0])),
    /**
     * 晚于
     */
    GREATERTHAN_TIP(() -> ResManager.loadKDString("晚于", "PlanMsgEnum_9", "hrmp-hric-common", new Object[0])),
    /**
     * 计划的计划编码为空，请填写；
     */
    PLAN_NUMBER_IS_EMPTY_MSG(() -> ResManager.loadKDString("计划“%s”的计划编码为空，请填写；", "PlanMsgEnum_10", "hrmp-hric-common", new Object[0])),
    /**
     * 计划的计划名称为空，请填写；
     */
    PLAN_NAME_IS_EMPTY_MSG(() -> ResManager.loadKDString("计划“%s”的计划名称为空，请填写；", "PlanMsgEnum_11", "hrmp-hric-common", new Object[0])),
    /**
     * 计划的计划负责人为空，请填写；
     */
    PLAN_PERSON_IS_EMPTY_MSG(() -> ResManager.loadKDString("计划“%s”的计划负责人为空，请填写；", "PlanMsgEnum_12", "hrmp-hric-common", new Object[0])),
    /**
     * 计划下实施项的执行负责人为空，请填写；
     */
    PLAN_EXEC_PERSON_IS_EMPTY_MSG(() -> ResManager.loadKDString("计划“%1$s”下的实施项“%2$s”执行负责人为空，请填写；", "PlanMsgEnum_13", "hrmp-hric-common", new Object[0])),
    /**
     * 计划下实施项的验证负责人为空，请填写；
     */
    PLAN_VERIFY_PERSON_IS_EMPTY_MSG(() -> ResManager.loadKDString("计划“%1$s”下的实施项“%2$s”验证负责人为空，请填写；", "PlanMsgEnum_14", "hrmp-hric-common", new Object[0])),
    /**
     * 计划的计划编码重复，请修改；
     */
    PLAN_NUMBER_REPEAT_MSG(() -> ResManager.loadKDString("计划%1$s的计划编码“%2$s”重复，请修改；", "PlanMsgEnum_15", "hrmp-hric-common", new Object[0])),
    /**
     * 计划的计划名称重复，请修改；
     */
    PLAN_NAME_REPEAT_MSG(() -> ResManager.loadKDString("计划“%1$s”的计划名称重复，请修改；", "PlanMsgEnum_16", "hrmp-hric-common", new Object[0])),
    /**
     * 启动失败
     */
    START_UP_FAIL(() -> ResManager.loadKDString("启动失败", "PlanMsgEnum_17", "hrmp-hric-common", new Object[0])),
    /**
     * 验证
     */
    VERIFICATION(() -> ResManager.loadKDString("验证", "PlanMsgEnum_18", "hrmp-hric-common", new Object[0])),
    /**
     * 执行
     */
    EXECUTE(() -> ResManager.loadKDString("执行", "PlanMsgEnum_19", "hrmp-hric-common", new Object[0])),
    /**
     * [子]
     */
    SON(() -> ResManager.loadKDString("[子]", "PlanMsgEnum_20", "hrmp-hric-common", new Object[0])),
    /**
     * 计划分配负责人提示
     */
    DIVIDE_PLAN_LEADER_TIP(() -> ResManager.loadKDString("请在左树中选择需要分配计划负责人的计划。", "PlanMsgEnum_21", "hrmp-hric-common", new Object[0])),
    /**
     * 计划分配执行负责人提示
     */
    BATCH_DIVIDE_EXECUTE_TIP(() -> ResManager.loadKDString("请在左树中选择需要分配执行负责人的计划。", "PlanMsgEnum_22", "hrmp-hric-common", new Object[0])),
    /**
     * 批量计划分配验证负责人提示
     */
    BATCH_DIVIDE_VALIDATE_TIP(() -> ResManager.loadKDString("请在左树中选择需要分配验证负责人的计划。", "PlanMsgEnum_23", "hrmp-hric-common", new Object[0])),
    /**
     * 批量开启验证
     */
    BATCH_OPEN_VALIDATE_TIP(() -> ResManager.loadKDString("请在左树中选择需要开启验证的计划。", "PlanMsgEnum_24", "hrmp-hric-common", new Object[0])),
    /**
     * 批量关闭验证
     */
    BATCH_CLOSE_VALIDATE_TIP(() -> ResManager.loadKDString("请在左树中选择需要关闭验证的计划。", "PlanMsgEnum_25", "hrmp-hric-common", new Object[0])),
    /**
     * 初始化待办任务通知
     */
    MESSAGE_TITLE(() -> ResManager.loadKDString("初始化待办任务通知。", "PlanMsgEnum_26", "hrmp-hric-common", new Object[0])),
    /**
     * 重要,必读!
     */
    MESSAGE_TAG(() -> ResManager.loadKDString("重要,必读!", "PlanMsgEnum_27", "hrmp-hric-common", new Object[0])),
    /**
     * *,给您分配了一个实施项执行任务;
     */
    IMPLITEM_EXECUTE_MSG(() -> ResManager.loadKDString("%1$s给您分配了一个实施项执行任务%2$s", "PlanMsgEnum_28", "hrmp-hric-common", new Object[0])),
    /**
     * *,给您分配了一个数据验证任务;
     */
    DATA_VERIFY_MSG(() -> ResManager.loadKDString("%1$s给您分配了一个数据验证任务%2$s", "PlanMsgEnum_29", "hrmp-hric-common", new Object[0])),
    /**
     * 实施项“*”分录为空，请配置；
     */
    IMPLITEM_EMPTY_TIP(() -> ResManager.loadKDString("“%1$s”实施项分录为空，请配置；", "PlanMsgEnum_30", "hrmp-hric-common", new Object[0])),
    /**
     * 计划的计划编码已存在，请修改；
     */
    PLAN_NUMBER_EXIST_MSG(() -> ResManager.loadKDString("计划%1$s的计划编码“%2$s”已存在，请修改；", "PlanMsgEnum_31", "hrmp-hric-common", new Object[0])),
    /**
     * 计划的计划名称已存在，请修改；
     */
    PLAN_NAME_EXIST_MSG(() -> ResManager.loadKDString("计划“%1$s”的计划名称已存在，请修改；", "PlanMsgEnum_32", "hrmp-hric-common", new Object[0])),
    /**
     * 实施项批量分配验证人员提示
     */
    IMPLITEM_BATCH_DIVIDE_VALIDATE_TIP(() -> ResManager.loadKDString("共%1$s个实施项，分配成功%2$s条，分配失败%3$s条", "PlanMsgEnum_33", "hrmp-hric-common", new Object[0])),
    /**
     * 实施项批量分配验证人员详情
     */
    IMPLITEM_BATCH_DIVIDE_VALIDATE_DETAIL(() -> ResManager.loadKDString("”%s“数据验证开关未开启，不能分配验证负责人；", "PlanMsgEnum_34", "hrmp-hric-common", new Object[0])),
    /**
     * 新增计划临时保存错误
     */
    PLAN_TEMP_SAVE_ERROR_MSG(() -> ResManager.loadKDString("系统预置数据出错，请联系管理员。", "PlanMsgEnum_35", "hrmp-hric-common", new Object[0])),
    /**
     * 启动成功
     */
    START_UP_SUCCESS(() -> ResManager.loadKDString("启动成功", "PlanMsgEnum_36", "hrmp-hric-common", new Object[0])),
    /**
     * 主计划-%s
     */
    MASTER_PLAN_PREFIX(() -> ResManager.loadKDString("主计划-%1$s", "PlanMsgEnum_37", "hrmp-hric-common", new Object[0])),
    /**
     * 子计划-%s
     */
    SON_PLAN_PREFIX(() -> ResManager.loadKDString("子计划-%1$s", "PlanMsgEnum_38", "hrmp-hric-common", new Object[0]));


    /**
     * Holds the deferred lookup for one constant. It is called again on every read and its result
     * is not stored, so each call repeats the ResManager lookup instead of reusing a string fixed
     * when the enum was first initialised.
     */
    private Supplier<String> messageSupplier;

    /**
     * Each constant passes a lambda instead of a ready string, so no resource lookup runs while
     * the enum constants are being created; it runs only when a message is requested.
     */
    PlanMsgEnum(Supplier<String> messageSupplier) {
        this.messageSupplier = messageSupplier;
    }

    /**
     * Returns the text exactly as ResManager supplies it, so any placeholders are still in it;
     * callers fill them by formatting with the matching number of arguments, and String.format
     * raises MissingFormatArgumentException if one is missing. For example, with the default
     * texts, formatting SON_DATE_TIP_MSG with START_DATA_TIP, LESSTHAN_TIP and END_DATA_TIP gives
     * 子计划的计划开始日期不能早于父计划的计划完成日期；, and formatting IMPLITEM_BATCH_DIVIDE_VALIDATE_TIP with 5, 3 and 2
     * gives 共5个实施项，分配成功3条，分配失败2条.
     */
    public String getMsg() {
        return messageSupplier.get();
    }

    /**
     * Gives the same result as getMsg by calling the same supplier, so the two can be used in
     * place of each other; the method's name and return type match Supplier<String>, which lets a
     * constant be passed as get wherever such a supplier is wanted.
     */
    public String get() {
        return messageSupplier.get();
    }
}
