package kd.hrmp.hric.bussiness.annex;

import java.util.List;
import java.util.Map;

public interface IAnnexOpHandle {

    /**
     * 通过BD同步人员信息到数据库
     * @param annexInitType 附件初始化类型
     * @param batchNumber 批次号
     * @param zipParamMap 附件参数
     */
    void handlePersonSync(String annexInitType, Long batchNumber, Map<String, String> zipParamMap);

    /**
     * 通过DI批量导入附件信息并处理返回数据
     * @param paramMap
     */
    void handleAnnexImporotByDi(Map<String, Object> paramMap);

    /**
     * 通过附件包批量导入附件信息并处理返回数据
     * @param paramMap
     */
    void handleAnnexImporotByZip(Map<String, Object> paramMap);

    /**
     * 返回人员信息同步进度百分比
     * @param map 作业参数
     * @return
     */
    int getPersonSyncSchedule(Map<String, Object> map);

    /**
     * 返回附件导入进度百分比
     * @param map 作业参数
     * @return
     */
    int getAnnexImportSchedule(Map<String, Object> map);

    /**
     * 获取失败和等待中的附件数量
     *
     * @return
     */
    int getFailAndWaitTotal();

    /**
     * 根据编号筛选出人员头像表中的数据返回id集合
     * @param numberList
     * @return
     */
    List<Long> getIdsByNumbers(List<String> numberList);
}
