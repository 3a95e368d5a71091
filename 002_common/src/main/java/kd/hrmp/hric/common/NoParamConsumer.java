package kd.hrmp.hric.common;

/**
 * 无参数、无返回值的业务操作, 用于在加锁等包装逻辑中执行一段业务代码
 */
@FunctionalInterface
public interface NoParamConsumer {

    /**
     * 执行业务操作
     */
    void accept();
}
