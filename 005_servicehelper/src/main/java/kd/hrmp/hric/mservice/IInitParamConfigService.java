package kd.hrmp.hric.mservice;

/**
 * 初始化参数配置服务（供其他应用调用）
 */
public interface IInitParamConfigService {

    // 树内无调用方：取基础参数配置领域服务的读取方法
    /**
     * 按配置编码读取基础配置值
     *
     * @param key 配置编码，如 "hric_initannex_size"
     * @return 配置值，无配置时为 null
     */
    String get(String key);
}
