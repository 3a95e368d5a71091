package kd.hrmp.hric.common;

import java.util.Collections;
import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 中间表(缓存表)数据操作枚举
 * <p>
 * 中间表初始化状态(initstatus): A 待初始化校验(已引入), B 初始化校验成功, C 初始化校验失败, D 业务校验成功, E 业务校验失败,
 * F 同步成功, G 同步失败, H 回滚成功, I 回滚失败, J 已废弃, K 更新为已验证成功, L 更新为已验证失败, M 更新为已完成成功,
 * N 更新为已完成失败. 只有 A(引入/集成)有源码依据, 其余字母为选定值.
 * <p>
 * 操作类型(operateType)为事务(hric_exectask)的 operatetype 取值, 为选定值.
 */
public enum OperateEnum {

    /**
     * 初始化引入
     */
    INITIMPORTDATA("initimportdata", "A", "A", "", Collections.<String>emptyList()),

    /**
     * 初始化校验: 处理未同步的数据
     */
    INITCHECK("initvalidate", "B", "B", "C", ImmutableList.of("A", "B", "C", "D", "E", "G", "H")),

    /**
     * 业务校验: 处理初始化校验成功、业务校验成功的数据
     */
    CHECK("bizvalidation", "C", "D", "E", ImmutableList.of("B", "D")),

    /**
     * 同步数据: 把初始化校验成功和业务校验成功的数据写入业务表
     */
    SYNC("syncbiz", "D", "F", "G", ImmutableList.of("B", "D")),

    /**
     * 数据回滚: 只回滚同步成功、更新为已验证成功的数据
     */
    ROLLBACK("rollback", "E", "H", "I", ImmutableList.of("F", "K")),

    /**
     * 更新初始化数据状态为已验证
     */
    VERIFY("verify", "F", "K", "L", ImmutableList.of("F")),

    /**
     * 更新初始化数据状态为进行中(撤回/核实不通过): 已验证的数据回到同步成功, 失败时保持已验证
     */
    CANCEL_VERIFY("cancelverify", "G", "F", "K", ImmutableList.of("K")),

    /**
     * 更新初始化数据状态为已完成
     */
    FINISH("initfinish", "H", "M", "N", ImmutableList.of("F", "K")),

    /**
     * 废弃: 处理状态列表为不允许废弃的状态(同步成功、更新为已验证成功、更新为已完成成功)
     */
    DISCARD("discard", "I", "J", "", ImmutableList.of("F", "K", "M")),

    /**
     * 源系统集成: 集成进入中间表的数据为待初始化校验
     */
    SOURCESYSDI("sourcesystemdi", "J", "A", "", Collections.<String>emptyList());

    private final String btnKey;

    private final String operateType;

    private final String successStatus;

    private final String errorStatus;

    private final List<String> handleStatusList;

    OperateEnum(String btnKey, String operateType, String successStatus, String errorStatus,
                List<String> handleStatusList) {
        this.btnKey = btnKey;
        this.operateType = operateType;
        this.successStatus = successStatus;
        this.errorStatus = errorStatus;
        this.handleStatusList = handleStatusList;
    }

    /**
     * 获取按钮(操作)标识, 也作为事务回调编码"任务id-按钮标识"的后缀
     *
     * @return 按钮标识
     */
    public String getBtnKey() {
        return btnKey;
    }

    /**
     * 获取事务操作类型
     *
     * @return hric_exectask 的 operatetype 取值
     */
    public String getOperateType() {
        return operateType;
    }

    /**
     * 获取操作成功后中间表数据的初始化状态
     *
     * @return 初始化状态
     */
    public String getSuccessStatus() {
        return successStatus;
    }

    /**
     * 获取操作失败后中间表数据的初始化状态
     *
     * @return 初始化状态, 没有失败状态的操作返回空串
     */
    public String getErrorStatus() {
        return errorStatus;
    }

    /**
     * 获取操作处理的中间表数据初始化状态(废弃操作为不允许处理的状态)
     *
     * @return 初始化状态集合(不可修改)
     */
    public List<String> getHandleStatusList() {
        return handleStatusList;
    }
}
