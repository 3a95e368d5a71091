package kd.hrmp.hric.bussiness.domain.init;

/**
 * 浮窗Domain层接口定义。
 */
public interface IPromptboxDomainService {

    /**
     * 根据实体和操作获取相关浮窗，返回浮窗内容
     */
    String getTipByEntityAndOp(Object entity, String operation);

    /**
     * 根据实体和操作获取相关浮窗，判断浮窗是否存在
     */
    boolean existTip(Object entity, String operation, Long currUserId);
}
