package kd.hrmp.hric.bussiness.domain.init.impl.clear;

/**
 * 清理逻辑接口
 */
public interface IDataClear {

    /**
     * 开始清理
     */
    void startClear();
}
