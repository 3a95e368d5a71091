package kd.hrmp.hric.bussiness.service.datafix.model;

/**
 * 数据修复生成的完整脚本(下载内容)及其标识
 */
public class SqlGenScript {

    /**
     * 数据修复记录主键
     */
    private final Long dataFixPkId;

    /**
     * 场景名称
     */
    private final String sceneName;

    /**
     * 数据版本(备份版本)
     */
    private final String dataVersion;

    /**
     * 脚本内容
     */
    private final String sqlScript;

    /**
     * 是否跨库
     */
    private boolean crossDb;

    /**
     * 是否查询到数据
     */
    private boolean hasGlobalData;

    /**
     * 无数据时的提示
     */
    private String noDataDesc;

    /**
     * 构造脚本信息
     *
     * @param dataFixPkId 数据修复记录主键
     * @param sceneName   场景名称
     * @param dataVersion 数据版本
     * @param sqlScript   脚本内容
     */
    public SqlGenScript(Long dataFixPkId, String sceneName, String dataVersion, String sqlScript) {
        this.dataFixPkId = dataFixPkId;
        this.sceneName = sceneName;
        this.dataVersion = dataVersion;
        this.sqlScript = sqlScript;
    }

    /**
     * 获取数据修复记录主键
     *
     * @return 主键
     */
    public Long getDataFixPkId() {
        return dataFixPkId;
    }

    /**
     * 获取场景名称
     *
     * @return 场景名称
     */
    public String getSceneName() {
        return sceneName;
    }

    /**
     * 获取数据版本
     *
     * @return 数据版本
     */
    public String getDataVersion() {
        return dataVersion;
    }

    /**
     * 获取脚本内容
     *
     * @return 脚本内容
     */
    public String getSqlScript() {
        return sqlScript;
    }

    /**
     * 是否跨库
     *
     * @return true 跨库
     */
    public boolean isCrossDb() {
        return crossDb;
    }

    /**
     * 设置是否跨库
     *
     * @param crossDb 是否跨库
     */
    public void setCrossDb(boolean crossDb) {
        this.crossDb = crossDb;
    }

    /**
     * 是否查询到数据
     *
     * @return true 查询到数据
     */
    public boolean isHasGlobalData() {
        return hasGlobalData;
    }

    /**
     * 设置是否查询到数据
     *
     * @param hasGlobalData 是否查询到数据
     */
    public void setHasGlobalData(boolean hasGlobalData) {
        this.hasGlobalData = hasGlobalData;
    }

    /**
     * 获取无数据时的提示
     *
     * @return 提示，有数据时为空
     */
    public String getNoDataDesc() {
        return noDataDesc;
    }

    /**
     * 设置无数据时的提示
     *
     * @param noDataDesc 提示
     */
    public void setNoDataDesc(String noDataDesc) {
        this.noDataDesc = noDataDesc;
    }

    @Override
    public String toString() {
        return noDataDesc == null || noDataDesc.isEmpty() ? sqlScript : noDataDesc + "\r\n" + sqlScript;
    }
}
