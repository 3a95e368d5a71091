/*
 * Lists the localized messages for the attachment import and sync screens. Each is kept as a
 * supplier that calls ResManager.loadKDString with Chinese default text, a resource key and the
 * hrmp-hric-common project. The text is looked up each time getMsg or get is called, not when the
 * enum loads, so the lookup reflects the settings at call time. Messages containing %1$s are
 * format patterns for String.format; the rest are used as they are.
 */
package kd.hrmp.hric.common.constants.msg;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum AnnexEnum {

    ANNEX_IN(() -> ResManager.loadKDString("引入", "AnnexEnum_0",  "hrmp-hric-common")),
    ANNEX_DATA_IN(() -> ResManager.loadKDString("同步数据", "AnnexEnum_0", "hrmp-hric-common")),
    /**
     * Takes one argument, the action being run; for example String.format(PREGRESS_TIP.getMsg(),
     * ANNEX_IN.getMsg()) puts the ANNEX_IN text into the slot.
     */
    PREGRESS_TIP(() ->ResManager.loadKDString("正在执行%1$s，请稍等。", "AnnexEnum_1", "hrmp-hric-common")),
    SYNC_PERSON_TIP(() -> ResManager.loadKDString("正在同步最新数据，请稍后。", "AnnexEnum_2", "hrmp-hric-common")),
    //menu_error
    MENU_ERROR_TIP(() -> ResManager.loadKDString("该菜单关联页面未配置指定参数，请在配置应用菜单时指定入口参数：annexinittype。", "AnnexEnum_3", "hrmp-hric-common")),
    //success title
    SUCCESS_TITLE(() -> ResManager.loadKDString("引入完成", "AnnexEnum_4", "hrmp-hric-common")),
    //sync title
    SYNC_PERSON_INFO(() -> ResManager.loadKDString("同步人员信息", "AnnexEnum_5", "hrmp-hric-common")),
    // other
    CHECK_BTN_INFO(() -> ResManager.loadKDString("不可选择初始化状态为成功的数据", "AnnexEnum_6", "hrmp-hric-common")),
    UPLOAD_ERR_INFO(() -> ResManager.loadKDString("解析压缩包失败, 请检查压缩包格式以及文件格式", "AnnexEnum_7", "hrmp-hric-common")),
    DATA_WRITE_CACHE_FAIL(() -> ResManager.loadKDString("将数据写入应用缓存失败，请联系管理员!", "AnnexEnum_8", "hrmp-hric-common")),
    WATI_SYNC_TO_COMPLETE(() -> ResManager.loadKDString("请等待当前人员信息同步完成后再执行“关闭”。", "AnnexEnum_9", "hrmp-hric-common")),
    //check error msg
    CHECK_ERR_FILENAMEONE(() -> ResManager.loadKDString("文件名：%1$s格式不正确，正确文件名称格式为“工号+姓名”，请修改", "AnnexEnum_10", "hrmp-hric-common")),
    CHECK_ERR_FILENAMETWO(() -> ResManager.loadKDString("文件名：%1$s格式不正确，正确文件名称格式为“工号+姓名+合同编号”，请修改", "AnnexEnum_11", "hrmp-hric-common")),

    //INHERIT TEMPLATE PROMPT TIP
    INHERIT_TEMPLATE_PROMPT_TIP(() -> ResManager.loadKDString("请选择继承了“hric_initannextpl”模板的基础资料实体", "AnnexEnum_12", "hrmp-hric-common")),
    // CLICK BTN TIP
    CLICK_BTN_TIP(() -> ResManager.loadKDString("根据入口参数%1$s在数据库中找不到对应的配置，请修改后重新执行。", "AnnexEnum_13", "hrmp-hric-common")),
    // 实现类必填
    IMPLEMENT_NAME_IS_EMPTY_TIP(() -> ResManager.loadKDString("初始化迁移工具配置项：%1$s ，实现类不能为空，请修改后重新执行。", "AnnexEnum_14", "hrmp-hric-common")),
    /**
     * These four duplicate messages each take one value, the repeated employee number or contract
     * number, as %1$s.
     */
    CHECK_ERR_FILENAMETHREE(() -> ResManager.loadKDString("重复提示：有相同工号文件，重复工号：%1$s", "AnnexEnum_15", "hrmp-hric-common")),
    CHECK_ERR_FILENAMEFOUR(() -> ResManager.loadKDString("重复提示: 工号：%1$s已存在，请检查", "AnnexEnum_16", "hrmp-hric-common")),
    CHECK_ERR_FILENAMEFIVE(() -> ResManager.loadKDString("重复提示：有相同合同编号文件，重复合同编号：%1$s", "AnnexEnum_17", "hrmp-hric-common")),
    CHECK_ERR_FILENAMESIX(() -> ResManager.loadKDString("重复提示: 合同：%1$s已存在，请检查", "AnnexEnum_18", "hrmp-hric-common")),
    MUTEX_TIP(() -> ResManager.loadKDString("用户[%1$s]正在执行迁移操作，请等待操作完成。", "AnnexEnum_19", "hrmp-hric-common")),
    REPEAT_TIP(() -> ResManager.loadKDString("系统校验到存在重复的迁移数据，请点击【终止】。检查数据后，重新操作导入。", "AnnexEnum_20", "hrmp-hric-common")),
    ANNEX_CONFIRM(() -> ResManager.loadKDString("即将执行集成引入，引入过程需要一些时间，请确认是否继续？", "AnnexEnum_21", "hrmp-hric-common")),
    ANNEX_EMPTY_CHECK(() -> ResManager.loadKDString("请上传压缩包后操作", "AnnexEnum_22", "hrmp-hric-common")),
    ANNEX_NAME_CHECK(() -> ResManager.loadKDString("工号：%1$s，该图片工号和姓名不匹配，请检查。", "AnnexEnum_23", "hrmp-hric-common")),
    ANNEX_CONTRACTNAME_CHECK(() -> ResManager.loadKDString("工号：%1$s，该文件工号和姓名与合同编号的信息不匹配，请检查。", "AnnexEnum_24", "hrmp-hric-common")),
    CHECK_ERR_FILENAME_SEVEN(() -> ResManager.loadKDString("文件名：%1$s格式不正确，正确文件名称格式为“工号”，请修改", "AnnexEnum_25", "hrmp-hric-common")),
    CHECK_ERR_FILENAME_EIGHT(() -> ResManager.loadKDString("文件名：%1$s格式不正确，正确文件名称格式为“合同编号”，请修改", "AnnexEnum_26", "hrmp-hric-common")),
    ;

    ;


    /**
     * Set once by the constructor and not reassigned; it is a supplier rather than a string so
     * each read loads the text again.
     */
    private Supplier<String> messageSupplier;

    AnnexEnum(Supplier<String> messageSupplier) {
        this.messageSupplier = messageSupplier;
    }

    public String getMsg() {
        return messageSupplier.get();
    }

    /**
     * Gives the same result as getMsg; both call the supplier and return whatever it loads.
     */
    public String get() {
        return this.messageSupplier.get();
    }
}
