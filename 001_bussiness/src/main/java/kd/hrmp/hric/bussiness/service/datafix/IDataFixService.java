package kd.hrmp.hric.bussiness.service.datafix;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.service.datafix.model.DataFixGenSqlScriptBo;
import kd.hrmp.hric.bussiness.service.datafix.model.SqlGenScript;

/**
 * 数据修复服务：根据数据修复场景生成备份、查询及修复脚本
 */
public interface IDataFixService {

    /**
     * 根据数据修复记录(hric_datafixtool)生成修复SQL并保存生成记录(hric_sqlgenrec)
     *
     * @param dataFixDyn 数据修复记录
     */
    void genFixDataSql(DynamicObject dataFixDyn);

    /**
     * 获取数据修复记录的完整脚本，未生成过时先生成
     *
     * @param dataFixPkId 数据修复记录主键
     * @return 脚本信息，数据修复记录不存在时返回null
     */
    SqlGenScript getExeSqlStr(Long dataFixPkId);

    /**
     * 生成创建备份表的脚本
     *
     * @param dataFixGenSqlScriptBo 修复sql信息
     * @return 建表脚本
     */
    String genBakCreateTableSql(DataFixGenSqlScriptBo dataFixGenSqlScriptBo);
}
