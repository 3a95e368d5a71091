package kd.hrmp.hric.mservice;

/**
 * 业务参数服务（供其他应用调用）
 */
public interface IInitBizParamsService {

    // 树内无调用方：取业务参数领域服务的读取方法
    /**
     * 按参数编码读取业务参数值（hric_bizparams）
     *
     * @param number 参数编码
     * @return 复选框为 Boolean，多选下拉与文本为 String，无此参数时为 null
     */
    Object getValueByNumber(String number);
}
