package kd.hrmp.hric.bussiness.service.datafix.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据修复生成SQL的中间信息：一张表(或全局依赖数据)的修复脚本、备份脚本及查询到的原始数据
 */
public class DataFixGenSqlScriptBo {

    /**
     * 备份表名中版本之前的连接符
     */
    private static final String BAK_TABLE_SEPARATOR = "_";

    /**
     * 未填写备份版本时备份表名的后缀(选定值)
     */
    private static final String BAK_TABLE_DEFAULT_SUFFIX = "bak";

    /**
     * 表名
     */
    private String tableName;

    /**
     * 执行脚本的库路由
     */
    private String dbRouteKey;

    /**
     * 关联数据所在的库路由
     */
    private String relExeDbRouteKey;

    /**
     * 数据修复记录主键
     */
    private final Long fixId;

    /**
     * 数据修复版本(备份版本)
     */
    private final String fixVersion;

    /**
     * 场景操作类型 modify / delete
     */
    private final String sceneOpType;

    /**
     * 是否跨库
     */
    private boolean crossDb;

    /**
     * 是否查询到数据(默认有数据，查询不到时置为false)
     */
    private boolean hasGlobalData = true;

    /**
     * 全局依赖数据的查询脚本(用于定位问题)
     */
    private String globalTempSql;

    /**
     * 页面筛选字段(列-页面字段#类型, 逗号分隔)
     */
    private String pageFilterFields;

    /**
     * 查询不到数据时执行的查询脚本
     */
    private StringBuilder selectSql;

    /**
     * 备份数据的where条件
     */
    private String bakWhereSql;

    /**
     * 修复脚本
     */
    private final List<String> dataFixSqlList = new ArrayList<>(10);

    /**
     * 备份脚本
     */
    private final List<String> dataBakSqlList = new ArrayList<>(10);

    /**
     * 修改场景的全局依赖数据：表名 -> (筛选字段值 -> 原始数据行)
     */
    private final Map<String, Map<String, RowData>> globalRelTableModOpMap = new HashMap<>(16);

    /**
     * 删除场景的全局依赖数据：表名 -> 数据行集合(List&lt;RowData&gt;)
     */
    private final Map<String, Object> globalRelTableDelOpMap = new HashMap<>(16);

    /**
     * 构造全局依赖数据的修复信息
     *
     * @param fixId       数据修复记录主键
     * @param fixVersion  数据修复版本
     * @param sceneOpType 场景操作类型
     */
    public DataFixGenSqlScriptBo(Long fixId, String fixVersion, String sceneOpType) {
        this.fixId = fixId;
        this.fixVersion = fixVersion;
        this.sceneOpType = sceneOpType;
    }

    /**
     * 构造一张表的修复信息
     *
     * @param tableName   表名
     * @param dbRouteKey  库路由
     * @param fixId       数据修复记录主键
     * @param fixVersion  数据修复版本
     * @param sceneOpType 场景操作类型
     */
    public DataFixGenSqlScriptBo(String tableName, String dbRouteKey, Long fixId, String fixVersion,
        String sceneOpType) {
        this(fixId, fixVersion, sceneOpType);
        this.tableName = tableName;
        this.dbRouteKey = dbRouteKey;
    }

    /**
     * 获取表名
     *
     * @return 表名
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * 获取库路由
     *
     * @return 库路由
     */
    public String getDbRouteKey() {
        return dbRouteKey;
    }

    /**
     * 获取关联数据所在的库路由
     *
     * @return 库路由
     */
    public String getRelExeDbRouteKey() {
        return relExeDbRouteKey;
    }

    /**
     * 设置关联数据所在的库路由
     *
     * @param relExeDbRouteKey 库路由
     */
    public void setRelExeDbRouteKey(String relExeDbRouteKey) {
        this.relExeDbRouteKey = relExeDbRouteKey;
    }

    /**
     * 获取数据修复记录主键
     *
     * @return 主键
     */
    public Long getFixId() {
        return fixId;
    }

    /**
     * 获取数据修复版本
     *
     * @return 版本
     */
    public String getFixVersion() {
        return fixVersion;
    }

    /**
     * 获取场景操作类型
     *
     * @return modify / delete
     */
    public String getSceneOpType() {
        return sceneOpType;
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
    public void setCrossDb(Boolean crossDb) {
        this.crossDb = Boolean.TRUE.equals(crossDb);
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
     * 获取全局依赖数据的查询脚本
     *
     * @return 查询脚本
     */
    public String getGlobalTempSql() {
        return globalTempSql;
    }

    /**
     * 设置全局依赖数据的查询脚本
     *
     * @param globalTempSql 查询脚本
     */
    public void setGlobalTempSql(String globalTempSql) {
        this.globalTempSql = globalTempSql;
    }

    /**
     * 获取页面筛选字段
     *
     * @return 筛选字段
     */
    public String getPageFilterFields() {
        return pageFilterFields;
    }

    /**
     * 设置页面筛选字段
     *
     * @param pageFilterFields 筛选字段
     */
    public void setPageFilterFields(String pageFilterFields) {
        this.pageFilterFields = pageFilterFields;
    }

    /**
     * 获取查询不到数据时执行的查询脚本
     *
     * @return 查询脚本，未设置时为null
     */
    public String getSelectSql() {
        return selectSql == null ? null : selectSql.toString();
    }

    /**
     * 设置查询不到数据时执行的查询脚本
     *
     * @param selectSql 查询脚本
     */
    public void setSelectSql(StringBuilder selectSql) {
        this.selectSql = selectSql;
    }

    /**
     * 获取备份数据的where条件
     *
     * @return where条件
     */
    public String getBakWhereSql() {
        return bakWhereSql;
    }

    /**
     * 设置备份数据的where条件
     *
     * @param bakWhereSql where条件
     */
    public void setBakWhereSql(String bakWhereSql) {
        this.bakWhereSql = bakWhereSql;
    }

    /**
     * 获取备份表名：表名_备份版本(版本中非字母数字下划线的字符替换为下划线)
     *
     * @return 备份表名
     */
    public String getBakTableName() {
        // 备份表的命名规则源码中无依据，选定为 表名_版本
        String suffix = StringUtils.isBlank(fixVersion) ? BAK_TABLE_DEFAULT_SUFFIX
            : fixVersion.trim().replaceAll("[^A-Za-z0-9_]", "_");
        return tableName + BAK_TABLE_SEPARATOR + suffix;
    }

    /**
     * 获取执行脚本的库类型
     *
     * @return 库类型(DBType.getValue())
     */
    public int getDbType() {
        return DB.getDBType(DBRoute.of(dbRouteKey)).getValue();
    }

    /**
     * 获取修复脚本(可追加)
     *
     * @return 修复脚本
     */
    public List<String> getDataFixSqlList() {
        return dataFixSqlList;
    }

    /**
     * 获取备份脚本(可追加)
     *
     * @return 备份脚本
     */
    public List<String> getDataBakSqlList() {
        return dataBakSqlList;
    }

    /**
     * 获取修改场景的全局依赖数据
     *
     * @return 表名 -> (筛选字段值 -> 原始数据行)
     */
    public Map<String, Map<String, RowData>> getGlobalRelTableModOpMap() {
        return globalRelTableModOpMap;
    }

    /**
     * 获取删除场景的全局依赖数据
     *
     * @return 表名 -> 数据行集合
     */
    public Map<String, Object> getGlobalRelTableDelOpMap() {
        return globalRelTableDelOpMap;
    }
}
