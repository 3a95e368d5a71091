package kd.hrmp.hric.mservice;

import java.util.Map;

/**
 * 附件迁移测试服务（供其他应用调用）
 */
public interface IAnnexTestService {

    // 树内无调用方：取附件迁移处理类的人员同步方法
    /**
     * 按附件迁移类型同步人员信息（后台执行）
     *
     * @param annexInitType 附件迁移类型编码（hric_migrationtools）
     * @param batchNumber 批次号
     * @param zipParamMap 附件参数
     */
    void handlePersonSync(String annexInitType, Long batchNumber, Map<String, String> zipParamMap);
}
