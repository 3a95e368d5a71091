/*
 * Builds backup and repair SQL scripts for a data-repair record from its configured scene, saves
 * them as a generation record, and later joins them into one downloadable script text.
 * genFixDataSql loads the scene and queries the related global tables for the current rows the
 * templates refer to. It then fills each table's {placeholder} templates from the repair entries
 * and those rows, and saves one entry per table. getExeSqlStr reads that record, generating it
 * first when absent, and groups its query, backup and execute sections by database route. The
 * instance fields carry state between these steps, so their call order matters.
 */
package kd.hrmp.hric.bussiness.service.datafix.impl;

import com.google.common.base.Joiner;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.util.DBConfigUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixSceneEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixSqlGenEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixToolEntityService;
import kd.hrmp.hric.bussiness.service.datafix.IDataFixService;
import kd.hrmp.hric.bussiness.service.datafix.model.ColumnInfo;
import kd.hrmp.hric.bussiness.service.datafix.model.DataFixGenSqlScriptBo;
import kd.hrmp.hric.bussiness.service.datafix.model.RowData;
import kd.hrmp.hric.bussiness.service.datafix.model.SqlGenScript;
import kd.hrmp.hric.common.DataFixEnum;
import kd.hrmp.hric.common.DataFixSceneEnum;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.DateUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * Holds per-instance state besides the injected services: the property map, the creation timestamp
 * and the two backup-statement lists are filled as scripts are generated and are not reset in the
 * shown code, so they persist for the whole lifetime of one instance.
 */
public class DataFixServiceImpl implements IDataFixService {

  private static final Log LOG = LogFactory.getLog(DataFixServiceImpl.class);

  /**
   * Finds each {...} placeholder and captures the text between the braces. The captured text takes
   * the form table.property#Type or table.parent.field#Type, and a Date type may carry a day
   * offset such as Date+1. An empty table part, as in {.startdate#Date}, takes the value from the
   * repair entries instead of from queried rows. The group now is handled separately in
   * getUpFixDataSql.
   */
  private static final Pattern TABLE_COLUMN_PATTERN = Pattern.compile("\\{([^\\}]+)\\}");

  private final IDataFixSceneEntityService dataFixSceneEntityService =
      ServiceFactory.getService(IDataFixSceneEntityService.class);

  /**
   * 数据修复生成sql Entity Service
   */
  private final IDataFixSqlGenEntityService dataFixSqlGenEntityService =
      ServiceFactory.getService(IDataFixSqlGenEntityService.class);

  /**
   * 数据修复Entity Service
   */
  private final IDataFixToolEntityService dataFixToolEntityService =
      ServiceFactory.getService(IDataFixToolEntityService.class);

  /**
   * Field metadata of the hric_datafixtool entity, keyed by property name and filled at the start
   * of genFixDataSql. getDataFixParamObjVal returns null for any property missing here, so
   * entry-based placeholders only resolve to values after this map is loaded.
   */
  private final Map<String, IDataEntityProperty> dataFixToolProTypeMap = new HashMap<>(16);

  /**
   * Backup INSERT prefixes already emitted, stored as "INSERT INTO " plus the backup table name.
   * Only the effective-date modification scene adds to it. Once a prefix is registered, later rows
   * for the same backup table emit an OR condition that getDownloadSql joins onto the earlier
   * INSERT.
   */
  private final List<String> insertIntoTableList = new ArrayList<>(10);

  /**
   * Set once when the instance is created. Every {now} placeholder renders this moment, so all
   * statements built by one instance share the same timestamp.
   */
  private final Date newDate = new Date();

  /**
   * Every backup-table creation statement produced so far, duplicates included.
   * genSceneOpDataFixSql checks it so that each distinct CREATE TABLE text appears only in the
   * first table script that needs it.
   */
  private final List<String> createBakTableSqlList = new ArrayList<>(10);

  @Override
  public void genFixDataSql(DynamicObject dataFixDyn) {
    if (dataFixDyn == null) {
      return;
    }
    // The record id is read before the try block so the error log below can include it.
    Long fixDataPkId = dataFixDyn.getLong("id");

    // Any failure below, such as a missing scene, a bad placeholder or a SQL translation error, is
    // logged with the id and rethrown as KDHricException carrying only the original message.
    try {

      // 获得场景数据
      DynamicObject sceneDyn = getSceneDyn(dataFixDyn);

      // 获取到数据修复分录数据
      DynamicObjectCollection fixDataEntryCol = getFixDataDynColByScene(dataFixDyn, sceneDyn);
      // The field map must be loaded before getGloableRelData and the per-table loop. Every
      // entry-based placeholder resolves through getDataFixParamObjVal, which consults this map.
      MainEntityType mainEntityType = getMainEntityType("hric_datafixtool");
      dataFixToolProTypeMap.putAll(mainEntityType.getAllFields());

      // Only "modify" and "delete" are compared against later. Any other operation type takes the
      // delete-style path for the global queries and the plain-template path for the table
      // scripts.
      String sceneOpType = DataFixSceneEnum.getSceneOpTypeByNumber(sceneDyn.getString("number"));

      String fixVer = dataFixDyn.getString("bakver");
      DynamicObjectCollection sceneFixTempSqlDynCol = sceneDyn.getDynamicObjectCollection("fixentryentity");

      // 该场景是否跨库
      Boolean crossDb = false;
      // The scene counts as cross-database as soon as any template row's related route has a
      // different sharing id from its execution route. A later row cannot reset the flag.
      for (DynamicObject sceneFixTempSqlDyn : sceneFixTempSqlDynCol) {
        if (checkCrossDb(sceneFixTempSqlDyn.getString("relexedbroutekey"), sceneFixTempSqlDyn.getString("exedbroutekey"))) {
          crossDb = true;
        }
      }
      DynamicObjectCollection globalRelDataDepDynCol = sceneDyn.getDynamicObjectCollection("overallentryentity");
      List<DataFixGenSqlScriptBo> tableSqlScriptVoList = new ArrayList<>(10);
      // This object carries only the scene-wide state: the related-table row maps, the diagnostic
      // SQL and the hasGlobalData flag. Its values are copied into each per-table object below.
      DataFixGenSqlScriptBo globalRelFixDataVo = new DataFixGenSqlScriptBo(fixDataPkId, fixVer, sceneOpType);
      globalRelFixDataVo.setCrossDb(crossDb);

      // Runs before the table loop because placeholders that name a table are filled from the row
      // maps gathered here.
      this.getGloableRelData(fixDataEntryCol, sceneOpType, globalRelDataDepDynCol, globalRelFixDataVo);

      LOG.info("overAllRelTable data,fixVer={},overAllRelTableModOpMap.size={},overAllRelTableDelOpMap.size={}",
          fixVer,
          globalRelFixDataVo.getGlobalRelTableModOpMap().size(),
          globalRelFixDataVo.getGlobalRelTableDelOpMap().size());
      // The diagnostic SQL is non-empty only after at least one overall dependency row has been
      // processed. In that case the first dependency row's afilterfield becomes the page filter
      // spec for every table; otherwise the spec stays an empty string.
      DynamicObject globalRelDataDyn = StringUtils.isNotEmpty(globalRelFixDataVo.getGlobalTempSql()) ?
          globalRelDataDepDynCol.get(0) : null;
      String pageFilterFields = "";
      if (globalRelDataDyn != null) {
        pageFilterFields = globalRelDataDyn.getString("afilterfield");
      }
      // Each template row gets its own object. The global maps are copied with putAll, so the row
      // objects are shared while the repair and backup lists stay separate per table.
      for (DynamicObject tempSqlDyn : sceneFixTempSqlDynCol) {
        String tableName = tempSqlDyn.getString("tablename");
        String dbRouteKey = tempSqlDyn.getString("exedbroutekey");

        DataFixGenSqlScriptBo dataFixGenSqlScriptBo = new DataFixGenSqlScriptBo(tableName, dbRouteKey,
            fixDataPkId, fixVer, sceneOpType);
        dataFixGenSqlScriptBo.setRelExeDbRouteKey(tempSqlDyn.getString("relexedbroutekey"));
        dataFixGenSqlScriptBo.setGlobalTempSql(globalRelFixDataVo.getGlobalTempSql());
        dataFixGenSqlScriptBo.getGlobalRelTableDelOpMap().putAll(globalRelFixDataVo.getGlobalRelTableDelOpMap());
        dataFixGenSqlScriptBo.getGlobalRelTableModOpMap().putAll(globalRelFixDataVo.getGlobalRelTableModOpMap());
        dataFixGenSqlScriptBo.setHasGlobalData(globalRelFixDataVo.isHasGlobalData());
        dataFixGenSqlScriptBo.setPageFilterFields(pageFilterFields);

        // Besides this object's lists, it also updates the instance-level backup lists. The order
        // of the template rows therefore decides which table script carries the CREATE TABLE and
        // the first INSERT.
        this.genSceneOpDataFixSql(dataFixGenSqlScriptBo, fixDataEntryCol, tempSqlDyn);
        tableSqlScriptVoList.add(dataFixGenSqlScriptBo);
      }

      // 保存数据修复SQL生成记录
      this.saveDataFixSqlGenRec(dataFixDyn, sceneDyn, tableSqlScriptVoList, globalRelFixDataVo);
    } catch (Exception exception) {
      LOG.error("DataFixServiceImpl.genFixDataSql is exception,fixDataPkId={}", fixDataPkId, exception);
      String message = exception.getMessage();
      throw new KDHricException("genFixDataSql is exception,msg=" + message);
    }
  }

  /**
   * 获取到数据修复的全局数据信息 全局数据修改：父子项 获取到待修改的数据记录和原始数据 全局数据删除：一对多的关系 获取到待删除的数据记录主键和所在的表
   *
   * @param fixDataEntryCol       数据修复分录
   * @param sceneOpType           数据修复的操作类型
   * @param globalRelDataDepDynCol   全局数据的依赖关系
   * @param globalRelFixDataVo 全局数据修复
   */
  private void getGloableRelData(DynamicObjectCollection fixDataEntryCol, String sceneOpType,
      DynamicObjectCollection globalRelDataDepDynCol, DataFixGenSqlScriptBo globalRelFixDataVo) {
    // Fills one of the two relation maps depending on the operation. Modify stores per-table maps
    // keyed by filter values; any other operation stores per-table row lists. A cross-database
    // scene always ends with hasGlobalData false, even though the queries have already run.
    // Otherwise an empty result sets the flag false only when dependencies are configured, because
    // an empty map then means the target data is already current. With no dependencies configured,
    // the flag is left untouched.
    Map<String, Map<String, RowData>> globalRelTableModOpMap = globalRelFixDataVo.getGlobalRelTableModOpMap();
    Map<String, Object> globalRelTableDelOpMap = globalRelFixDataVo.getGlobalRelTableDelOpMap();
    if ("modify".equals(sceneOpType)) {
      Map<String, Map<String, RowData>> modGlobalDepDataMap = queryUpGlobalDepDataMap(globalRelDataDepDynCol,
          fixDataEntryCol, globalRelFixDataVo);
      if (globalRelFixDataVo.isCrossDb()) {
        globalRelFixDataVo.setHasGlobalData(false);
      } else if (!ObjectUtils.isEmpty(modGlobalDepDataMap)) {
        globalRelTableModOpMap.putAll(modGlobalDepDataMap);
      } else if (!CollectionUtils.isEmpty(globalRelDataDepDynCol)) {
        // modGlobalDepDataMap为空，globalRelDataDepDynCol数据也需要判断，因为逻辑判断如果修改的数据已经是最新的话，则globalDepDataMap为空
        globalRelFixDataVo.setHasGlobalData(false);
      }
    } else {
      Map<String, Object> delGlobalDepDataMap = queryGlobalDepDataMap(globalRelDataDepDynCol, fixDataEntryCol,
          globalRelFixDataVo);
      if (globalRelFixDataVo.isCrossDb()) {
        globalRelFixDataVo.setHasGlobalData(false);
      } else if (!ObjectUtils.isEmpty(delGlobalDepDataMap)) {
        globalRelTableDelOpMap.putAll(delGlobalDepDataMap);
      } else if (!CollectionUtils.isEmpty(globalRelDataDepDynCol) && ObjectUtils.isEmpty(globalRelTableDelOpMap)) {
        globalRelFixDataVo.setHasGlobalData(false);
      }
    }
  }

  /**
   * 保存数据修复SQL的生成记录
   *
   * @param dataFixDyn           数据修复的基础信息
   * @param sceneDyn             数据修复场景定义
   * @param tableSqlScriptVoList 数据修复脚本
   * @param globalRelFixDataVo   全局数据修复信息
   * @throws SqlTranslateException
   */
  private void saveDataFixSqlGenRec(DynamicObject dataFixDyn, DynamicObject sceneDyn,
      List<DataFixGenSqlScriptBo> tableSqlScriptVoList,
      DataFixGenSqlScriptBo globalRelFixDataVo) throws SqlTranslateException {
    // Builds one header record, fills one entry row per table object, and saves once at the end.
    // Header fields are assigned inside the loop on every pass, so with an empty list none of them
    // is set before the save.
    DynamicObject dataFixSqlGenDyn = this.dataFixSqlGenEntityService.generateEmptyDynamicObject();
    Long fixDataPkId = dataFixDyn.getLong("id");
    long currUserId = RequestContext.get().getCurrUserId();
    String sqlDesc = sceneDyn.getString("description");

    // Shown to the user whenever hasGlobalData is false, meaning the chosen conditions found no
    // current data.
    String noDataDesc = ResManager.loadKDString("选择的条件无法找到数据！", "DataFixServiceImpl_0", "hrmp-hric-business",
        new Object[0]);
    // 该场景是否跨库
    Boolean crossDb = false;
    // Recomputes the cross-database flag with the same rule as genFixDataSql, using each table
    // object's route pair.
    for (DataFixGenSqlScriptBo dataFixGenSqlScriptBo : tableSqlScriptVoList) {
      if (checkCrossDb(dataFixGenSqlScriptBo.getRelExeDbRouteKey(), dataFixGenSqlScriptBo.getDbRouteKey())) {
        crossDb = true;
      }
    }
    int seq = 0;
    for (DataFixGenSqlScriptBo dataFixGenSqlScriptBo : tableSqlScriptVoList) {
      DynamicObject dataFixToolDyn = this.dataFixToolEntityService.generateEmptyDynamicObject();
      dataFixToolDyn.set("id", fixDataPkId);
      dataFixSqlGenDyn.set("datefixtoolid", dataFixToolDyn);
      dataFixSqlGenDyn.set("relquerysql", globalRelFixDataVo.getSelectSql());
      dataFixSqlGenDyn.set("crossdb", crossDb);
      dataFixSqlGenDyn.set("hasglobaldata", globalRelFixDataVo.isHasGlobalData());

      dataFixSqlGenDyn.set("scenename", sceneDyn.getString("name"));
      dataFixSqlGenDyn.set("number", dataFixDyn.getString("number"));
      dataFixSqlGenDyn.set("creator", currUserId);
      dataFixSqlGenDyn.set("dataversion", dataFixGenSqlScriptBo.getFixVersion());
      dataFixSqlGenDyn.set("description", sqlDesc);
      dataFixSqlGenDyn.set("nodatadesc", globalRelFixDataVo.isHasGlobalData() ? "" : noDataDesc);
      DynamicObjectCollection sqlEntryCol = dataFixSqlGenDyn.getDynamicObjectCollection("entryentity");
      DynamicObjectType sqlEntryType = sqlEntryCol.getDynamicObjectType();

      List<String> dataFixSqlList = dataFixGenSqlScriptBo.getDataFixSqlList();
      List<String> dataBakSqlList = dataFixGenSqlScriptBo.getDataBakSqlList();

      String tableName = dataFixGenSqlScriptBo.getTableName();
      String bakWhereSql = dataFixGenSqlScriptBo.getBakWhereSql();
      // The stored query reuses the backup WHERE clause. That clause is the filled condition when
      // global data exists and the raw template otherwise, for example SELECT * FROM T_A WHERE FID
      // IN (11,12).
      String querySql = " SELECT * FROM " + tableName + " WHERE " + bakWhereSql;
      DynamicObject item = new DynamicObject(sqlEntryType);
      item.set("tablename", dataFixGenSqlScriptBo.getTableName());
      // Sequence numbers start at 0 and follow list order, which keeps the template-row order in
      // the saved entries.
      item.set("seq", seq++);
      item.set("dbroutekey", dataFixGenSqlScriptBo.getDbRouteKey());
      String sqlStr = Joiner.on("\r\n").join(dataFixSqlList);
      String sqlBakStr = Joiner.on("\r\n").join(dataBakSqlList);
      // Only scripts built from queried global data are translated to the table's database
      // dialect. Otherwise the raw template text is stored as it is.
      if (globalRelFixDataVo.isHasGlobalData()) {
        sqlStr = TransUtil.translate(sqlStr, dataFixGenSqlScriptBo.getDbType(), new FormatOptions());
      }
      // A terminating semicolon is added when the text, after any translation, does not already
      // end with one.
      if (!sqlStr.endsWith(";")) {
        sqlStr += ";";
      }
      HricDynamicObjectUtils.setBigText(item, "exesql", sqlStr);
      HricDynamicObjectUtils.setBigText(item, "baksql", sqlBakStr);
      HricDynamicObjectUtils.setBigText(item, "querysql", querySql);
      item.set("relexedbroutekey", dataFixGenSqlScriptBo.getRelExeDbRouteKey());
      sqlEntryCol.add(item);
    }
    this.dataFixSqlGenEntityService.save(dataFixSqlGenDyn);
  }

  /**
   * 获取到数据修复的场景信息
   *
   * @param dataFixDyn 数据修复基础场景
   * @return
   */
  private DynamicObject getSceneDyn(DynamicObject dataFixDyn) {
    // Looks the scene up in two steps: first the tool record by number, reading only its fixscene
    // reference, then the full scene by that id. The first loaded scene is returned, and nothing
    // handles a missing record here.
    QFilter qFilter = new QFilter("number", "=", dataFixDyn.getString("number"));
    DynamicObject dataFixTool = dataFixToolEntityService.queryOne("fixscene", qFilter.toArray());
    long scenePkId = dataFixTool.getLong("fixscene.id");
    DynamicObject[] dataFixSceneDynArr = this.dataFixSceneEntityService
        .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", scenePkId)});
    return dataFixSceneDynArr[0];
  }


  /**
   * 根据场景生成修复数据的SQL
   *
   * @param dataFixGenSqlScriptBo 数据修复的sql
   * @param fixDataEntryCol     数据修复分录
   * @param tempSqlDyn          修复脚本
   * @return
   * @throws SqlTranslateException
   */
  private List<String> genSceneOpDataFixSql(DataFixGenSqlScriptBo dataFixGenSqlScriptBo, DynamicObjectCollection fixDataEntryCol,
      DynamicObject tempSqlDyn) throws SqlTranslateException {
    List<String> dataFixSqlList = new ArrayList<>(10);
    String fixWhereTempSql = tempSqlDyn.getString("fixrwheresql");
    String tableName = tempSqlDyn.getString("tablename");
    String exeSqlTempSql = HricDynamicObjectUtils.getBigText(tempSqlDyn, "exesql");
    // Computed for every operation. Each placeholder in the WHERE template is replaced by the
    // comma-joined values gathered across all repair entries. For example, FID IN ({t_a.fid#Long})
    // with rows 11 and 12 becomes FID IN (11,12), in HashSet order rather than entry order.
    String dataQueryWhereSql = getDataQueryWhereSql(dataFixGenSqlScriptBo, fixDataEntryCol, fixWhereTempSql);
    if ("modify".equals(dataFixGenSqlScriptBo.getSceneOpType())
        && dataFixGenSqlScriptBo.isHasGlobalData()) {
      //如果为修改，则匹配
      for (DynamicObject dataDyn : fixDataEntryCol) {
        // Modify with global data yields one statement per repair entry. Both the statement and
        // its WHERE template are filled from that entry alone, so each entry is matched to its own
        // original row.
        String dataExeSql = getUpFixDataSql(dataFixGenSqlScriptBo, exeSqlTempSql, dataDyn);
        String dataFixWhereSql = getUpFixDataSql(dataFixGenSqlScriptBo, fixWhereTempSql, dataDyn);
        dataFixSqlList.add(dataExeSql + " WHERE " + dataFixWhereSql + ";" + "\r\n");
      }
    } else if ("delete".equals(dataFixGenSqlScriptBo.getSceneOpType())
        && dataFixGenSqlScriptBo.isHasGlobalData()) {
      // Delete with global data ignores the execution template and builds one DELETE from the
      // table name and the combined condition.
      String dataExeSql = "DELETE FROM " + tableName + " WHERE " + dataQueryWhereSql + ";" + "\r\n";
      dataFixSqlList.add(dataExeSql);
    } else {
      // Covers the cross-database and no-data cases as well as unknown operations. The templates
      // are emitted unfilled, with their placeholders still in the text.
      dataFixSqlList.add(exeSqlTempSql + " WHERE " + fixWhereTempSql + ";" + "\r\n");
    }
    // The backup condition follows the same choice as the repair SQL: filled when global data
    // exists, raw template otherwise.
    if (dataFixGenSqlScriptBo.isHasGlobalData()) {
      dataFixGenSqlScriptBo.setBakWhereSql(dataQueryWhereSql);
    } else {
      dataFixGenSqlScriptBo.setBakWhereSql(fixWhereTempSql);
    }
    String createBakTableSql = genBakCreateTableSql(dataFixGenSqlScriptBo);
    StringBuilder bakExecSb = new StringBuilder();
    // The CREATE statement is prepended only the first time this exact text is seen. The list is
    // appended to unconditionally, so it keeps duplicates.
    if (!createBakTableSqlList.contains(createBakTableSql)) {
      bakExecSb.append(createBakTableSql).append("\r\n");
    }
    createBakTableSqlList.add(createBakTableSql);
    StringBuilder bakSelectIdSqlSb = new StringBuilder();
    // The prefix " SELECT FID FROM " is 17 characters long, so the later substring(16) keeps its
    // last space and everything after it. For example, " SELECT FID FROM T_A WHERE x;" becomes "
    // SELECT * FROM  T_A WHERE x;". This depends on the translated text keeping that prefix.
    bakSelectIdSqlSb.append(" SELECT FID FROM ").append(tableName).append(" WHERE ").append(dataFixGenSqlScriptBo.getBakWhereSql()).append(";");
    // 对sql进行转化，在同义词的前面需要添加对应的数据库前缀
    String bakTranslateSql =
        dataFixGenSqlScriptBo.isHasGlobalData() ? TransUtil.translate(bakSelectIdSqlSb.toString(),
            dataFixGenSqlScriptBo.getDbType(), new FormatOptions()) : bakSelectIdSqlSb.toString();
    // 将select FID from 改为select * from
    bakTranslateSql = " SELECT * FROM " + bakTranslateSql.substring(16);
    // The parent of a template row is the scene object. Its number decides below whether the
    // backup INSERT is registered for later merging.
    DynamicObject dataFixSceneObj = (DynamicObject)tempSqlDyn.getParent();
    // On the first use of a backup table, a full INSERT ... SELECT is emitted. On later uses, only
    // the condition after WHERE is kept. Because indexOf(" WHERE ") + 6 keeps the trailing space,
    // "OR" plus " FID = 2;" gives "OR FID = 2;".
    if (!insertIntoTableList.contains("INSERT INTO " + dataFixGenSqlScriptBo.getBakTableName())) {
      bakExecSb.append("INSERT INTO ");
      bakExecSb.append(dataFixGenSqlScriptBo.getBakTableName());
      bakExecSb.append(" ").append(bakTranslateSql);
    } else {
      String bakWhereSql = bakTranslateSql.substring(bakTranslateSql.indexOf(" WHERE ") + 6);
      bakExecSb.append("OR").append(bakWhereSql);
    }
    // The untranslated SELECT already ends with a semicolon; one is added only when translation
    // has dropped it.
    if (!bakTranslateSql.contains(";")) {
      bakExecSb.append(";");
    }
    // Only the effective-date modification scene registers its INSERT prefix. Every other scene
    // emits a complete INSERT for each table row.
    if (DataFixEnum.MODIFY_EFFECT_DATE.getNumber().equals(dataFixSceneObj.getString("number"))) {
      insertIntoTableList.add("INSERT INTO " + dataFixGenSqlScriptBo.getBakTableName());
    }
    // Each call contributes exactly one backup block and all of its repair statements to the table
    // object. The returned list holds the same statements.
    dataFixGenSqlScriptBo.getDataBakSqlList().add(bakExecSb.toString());
    dataFixGenSqlScriptBo.getDataFixSqlList().addAll(dataFixSqlList);
    return dataFixSqlList;
  }

  /**
   * 获取到修复后的脚本
   *
   * @param dataFixGenSqlScriptBo 数据修复的信息
   * @param templateSql         模板信息
   * @param dataDyn             数据信息
   * @return
   */
  private String getUpFixDataSql(DataFixGenSqlScriptBo dataFixGenSqlScriptBo, String templateSql, DynamicObject dataDyn) {
    // Fills one template for a single repair entry. {now} becomes a {ts'yyyy-MM-dd HH:mm:ss'}
    // literal built from the instance timestamp. Every other placeholder becomes the comma-joined
    // values from getOpParamValSet for this entry. quoteReplacement keeps any $ or backslash in
    // those values literal in the result.
    Matcher matcher = TABLE_COLUMN_PATTERN.matcher(templateSql);
    String sql = templateSql;
    while (matcher.find()) {
      String group = matcher.group(1);
      String groupReplace;
      if (StringUtils.equals("now", group)) {
        groupReplace = "{ts'" + DateUtils.date2String(this.newDate, "yyyy-MM-dd HH:mm:ss") + "'}";
      } else {
        Set<Object> columnParamSet = getOpParamValSet(dataFixGenSqlScriptBo, null, dataDyn, group);
        groupReplace = Joiner.on(",").join(columnParamSet);
      }
      // A group with a day offset, such as .startdate#Date+1, contains a plus sign, which is a
      // regex quantifier. Every plus sign is therefore removed from the whole SQL and from the
      // group, so the pattern built next matches the rewritten {.startdate#Date1}. The matcher
      // keeps scanning the original template text.
      if (group.contains("+")) {
        sql = sql.replaceAll("\\+", "");
        group = group.replaceAll("\\+", "");
      }
      sql = sql.replaceAll("\\{" + group + "\\}", Matcher.quoteReplacement(groupReplace));
    }
    return sql;
  }

  /**
   * 获取到数据列的值
   *
   * @param rowData    行数据
   * @param columnName 字段名
   * @return
   */
  private Object getColumnVal(RowData rowData, String columnName) {
    // A null row, as when no original row matched the entry, yields null. The primary key is
    // checked first; otherwise the first column whose name matches exactly wins. Names are
    // compared as the JDBC metadata returned them.
    if (rowData == null) {
      return null;
    }
    if (columnName.equals(rowData.getPkProName())) {
      return rowData.getPkIdVal();
    }
    List<ColumnInfo> columnInfoList = rowData.getColumnInfoVoList();
    for (ColumnInfo columnInfo : columnInfoList) {
      if (columnName.equals(columnInfo.getColumnName())) {
        return columnInfo.getColumnVal();
      }
    }
    return null;
  }

  /**
   * 获取数据修复分录
   *
   * @param dataFixDyn 数据修复的信息
   * @param sceneDyn   数据修复的场景信息
   * @return
   */
  private DynamicObjectCollection getFixDataDynColByScene(DynamicObject dataFixDyn, DynamicObject sceneDyn) {
    // The scene number selects, through DataFixSceneEnum, which entry collection of the repair
    // record holds the rows to process.
    String sceneNumber = sceneDyn.getString("number");
    return dataFixDyn.getDynamicObjectCollection(DataFixSceneEnum.getEntryIdentifyByNumber(sceneNumber));
  }

  /**
   * 获取全局依赖数据（按表名映射）
   *
   * @param depEntryDynCol    依赖关系
   * @param dataDynCol        数据修复数据
   * @param globalRelFixDataVo 数据修复的信息sql
   * @return
   */
  private Map<String, Object> queryGlobalDepDataMap(DynamicObjectCollection depEntryDynCol,
      DynamicObjectCollection dataDynCol, DataFixGenSqlScriptBo globalRelFixDataVo) {
    // Used for non-modify operations. Each dependency row queries its related table with awheresql
    // filled from all repair entries. The filling goes through a new object for that table whose
    // relation maps this method does not fill, so only entry-based placeholders contribute values.
    // A null dependency collection returns an empty map.
    Map<String, Object> tableColumnMap = new HashMap<>(10);
    if (depEntryDynCol == null) {
      // 没有数据需要直接返回
      return tableColumnMap;
    }
    String sceneOpType = globalRelFixDataVo.getSceneOpType();
    String fixVersion = globalRelFixDataVo.getFixVersion();
    Long fixId = globalRelFixDataVo.getFixId();
    for (DynamicObject globalDepEntryDyn : depEntryDynCol) {
      // 拼sql用于查询的，有时查询不到定位数据是否有问题
      this.setGlobalTempSql(globalDepEntryDyn, globalRelFixDataVo);
      String relTableName = globalDepEntryDyn.getString("areltable");
      String relDbRouteKey = globalDepEntryDyn.getString("adbroutekey");
      // 生成对应全局表的DataFixGenSqlScriptBo
      DataFixGenSqlScriptBo dataFixGenSqlScriptBo = new DataFixGenSqlScriptBo(relTableName, relDbRouteKey,
          fixId, fixVersion, sceneOpType);
      String whereSql = globalDepEntryDyn.getString("awheresql");
      String relFields = globalDepEntryDyn.getString("arelfields");
      // 如果是复合表，需要取原始表（用于查询数据）
      String complexRelTable = globalDepEntryDyn.getString("acomplexrel");

      whereSql = this.getDataQueryWhereSql(dataFixGenSqlScriptBo, dataDynCol, whereSql);
      StringBuilder selectProperties = new StringBuilder(relFields);
      String filterField = globalDepEntryDyn.getString("afilterfield");
      String tableName = dataFixGenSqlScriptBo.getTableName();
      List<RowData> rowDataList = this.queryTableDataList(tableName, complexRelTable,
          DBRoute.of(dataFixGenSqlScriptBo.getDbRouteKey()), selectProperties, whereSql);
      // 如果为空，需要将执行的sql信息显示出来，用于查询库里是否有数据
      if (CollectionUtils.isEmpty(rowDataList)) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("SELECT ").append(selectProperties).append(" FROM ").append(dataFixGenSqlScriptBo.getTableName()).append(
            " WHERE ").append(globalDepEntryDyn.getString("awheresql")).append(";");
        globalRelFixDataVo.setSelectSql(sqlStringBuilder);
      }
      // Results are keyed by table name, so two dependency rows on the same table leave only the
      // later result. Empty row lists are not stored in the delete branch.
      if ("modify".equals(sceneOpType)) {
        // 查询到修改后的.
        tableColumnMap.put(tableName, getFixTableUpRelDataMap(filterField, rowDataList));
      } else {
        // 如果是删除的话，该场景是默认有数据的
        if (!CollectionUtils.isEmpty(rowDataList)) {
          tableColumnMap.put(tableName, rowDataList);
        }
      }
    }
    return tableColumnMap;
  }

  /**
   * 查询全局数据映射关系为：表名 + 筛选的字段内容 + 原始数据的值
   *
   * @param globalRelDataDepDynCol   依赖数据的信息
   * @param dataDynCol 待修改的数据
   * @param globalRelFixDataVo
   * @return
   */
  private Map<String, Map<String, RowData>> queryUpGlobalDepDataMap(DynamicObjectCollection globalRelDataDepDynCol,
      DynamicObjectCollection dataDynCol, DataFixGenSqlScriptBo globalRelFixDataVo) {
    Map<String, Map<String, RowData>> tableColumnMap = new HashMap<>(10);

    // With no dependency rows configured, an empty map is returned, which getGloableRelData treats
    // as no related data.
    if (globalRelDataDepDynCol == null || globalRelDataDepDynCol.size() < 1) {
      // 没有数据需要直接返回
      return tableColumnMap;
    }
    String sceneOpType = globalRelFixDataVo.getSceneOpType();
    String fixVersion = globalRelFixDataVo.getFixVersion();
    Long fixId = globalRelFixDataVo.getFixId();
    for (DynamicObject globalDepEntryDyn : globalRelDataDepDynCol) {
      this.setGlobalTempSql(globalDepEntryDyn, globalRelFixDataVo);
      String relTableName = globalDepEntryDyn.getString("areltable");
      String relDbRouteKey = globalDepEntryDyn.getString("adbroutekey");
      String pageFilterFields = globalDepEntryDyn.getString("afilterfield");
      // 生成对应全局表的DataFixGenSqlScriptBo
      DataFixGenSqlScriptBo dataFixGenSqlScriptBo = new DataFixGenSqlScriptBo(relTableName, relDbRouteKey,
          fixId, fixVersion, sceneOpType);
      String relFields = globalDepEntryDyn.getString("arelfields");
      String whereSql = globalDepEntryDyn.getString("awheresql");
      // 如果是复合表，需要取原始表（用于查询数据）
      String complexRelTable = globalDepEntryDyn.getString("acomplexrel");
      dataFixGenSqlScriptBo.setPageFilterFields(pageFilterFields);
      whereSql = this.getDataQueryWhereSql(dataFixGenSqlScriptBo, dataDynCol, whereSql);
      StringBuilder selectProperties = new StringBuilder(relFields);
      List<RowData> rowDataList = this.queryTableDataList(dataFixGenSqlScriptBo.getTableName(), complexRelTable,
          DBRoute.of(dataFixGenSqlScriptBo.getDbRouteKey()), selectProperties, whereSql);
      if (CollectionUtils.isEmpty(rowDataList)) {
        // 需要将执行的sql信息显示出来，用于查询库里是否有数据
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("SELECT ").append(selectProperties).append(" FROM ").append(dataFixGenSqlScriptBo.getTableName()).append(
            " WHERE ").append(globalDepEntryDyn.getString("awheresql")).append(";");
        globalRelFixDataVo.setSelectSql(sqlStringBuilder);
      }
      // afilterfield items have the form COLUMN-pageSpec, for example FPERSONID-person.id#Long.
      // Only the column part before the hyphen is used here; getUpFixDataRow uses the page part to
      // build the matching key from an entry.
      List<String> columnNameList = new ArrayList<>(10);
      String[] fieldArr = pageFilterFields.split(",");
      for (String field : fieldArr) {
        String[] columnVsPageFieldArr = field.split("-");
        // 用于匹配相同的数据（列与列的信息）
        columnNameList.add(columnVsPageFieldArr[0]);
      }
      // Each row is keyed by concatenating its filter-column values in the listed order, skipping
      // nulls and Long zeros. For example, FPERSONID 1001 with FORGID 0 gives the key "1001". A
      // later row with the same key replaces the earlier one, and a table with no rows adds
      // nothing to the result.
      Map<String, RowData> columnMap = new HashMap<>(10);
      for (RowData rowData : rowDataList) {
        StringBuilder filterKeySb = new StringBuilder();
        for (String columnName : columnNameList) {
          Object columnVal = this.getColumnVal(rowData, columnName);
          if (columnVal != null && !(columnVal instanceof Long && (Long)columnVal == 0L)) {
            filterKeySb.append(columnVal);
          }
        }
        columnMap.put(filterKeySb.toString(), rowData);
      }
      if (!ObjectUtils.isEmpty(columnMap)) {
        tableColumnMap.put(dataFixGenSqlScriptBo.getTableName(), columnMap);
      }
    }
    return tableColumnMap;
  }

  /**
   * 拼装整体的数据修复临时语句文档（主要用于查询，不能执行，用于定位问题）
   *
   * @param globalDepEntryDyn  全局数据（用于汇集字段和配置）
   * @param globalRelFixDataVo 数据修复临时文档
   */
  private void setGlobalTempSql(DynamicObject globalDepEntryDyn, DataFixGenSqlScriptBo globalRelFixDataVo) {
    // 拼sql用于查询的，有时查询不到定位数据是否有问题
    String relTableName = globalDepEntryDyn.getString("areltable");
    // 复合表需要取原始表（用于查询）
    String complexRelTable = globalDepEntryDyn.getString("acomplexrel");
    String relFields = globalDepEntryDyn.getString("arelfields");
    String whereSql = globalDepEntryDyn.getString("awheresql");
    // Uses the composite table when one is configured, matching the table that queryTableDataList
    // reads. The stored text is replaced on each call, so the last processed dependency row's
    // statement remains.
    String tableName = StringUtils.isNotEmpty(complexRelTable) ? complexRelTable : relTableName;
    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("SELECT ").append(relFields).append(" FROM ").append(tableName).append(" WHERE ")
        .append(whereSql).append(";").append("\r\n");
    globalRelFixDataVo.setGlobalTempSql(sqlBuilder.toString());
  }

  /**
   * 拿到表数据与key值的映射关系
   *
   * @param filterField  筛选字段
   * @param rowDataList 数据行
   * @return 获取到对应的字段的映射Map key值为筛选字段的值
   */
  private Map<String, RowData> getFixTableUpRelDataMap(String filterField, List<RowData> rowDataList) {
    // Each comma-separated item of the filter field is used whole as a column name. The key is
    // built from those columns' values, and rows with an equal key replace earlier ones.
    String[] filterFieldArr = filterField.split(",");
    Map<String, RowData> tableUpDataMap = new HashMap<>(16);
    for (RowData rowData : rowDataList) {
      String upFilterFiledValKey = getUpFilterFiledValKey(filterFieldArr, rowData);
      tableUpDataMap.put(upFilterFiledValKey, rowData);
    }
    return tableUpDataMap;
  }

  /**
   * 获取到对应数据行的筛选字段信息
   *
   * @param filterFieldArr 筛选字段
   * @param rowData        数据行
   * @return 筛选字段内容
   */
  private String getUpFilterFiledValKey(String[] filterFieldArr, RowData rowData) {
    // Null values are skipped and the others are appended by their string form with no separator
    // between them.
    List<ColumnInfo> columnInfoList = rowData.getColumnInfoVoList();
    StringBuilder upFilterFiledValSb = new StringBuilder();
    for (String filterF : filterFieldArr) {
      Object columnFieldVal = getColumnFieldVal(columnInfoList, filterF);
      if (columnFieldVal != null) {
        upFilterFiledValSb.append(columnFieldVal);
      }
    }
    return upFilterFiledValSb.toString();
  }

  /**
   * 用于获取列对应的值，主要用于根据比对数据修改的列的值（若列中有生效日期，查询的是什么时间的生效的数据就得根据这个再修改数据）
   *
   * @param columnInfoList 数据列
   * @param filterF        筛选字段
   * @return 获取到指定列的值
   */
  private Object getColumnFieldVal(List<ColumnInfo> columnInfoList, String filterF) {
    // Returns the value of the first column whose name equals the filter field exactly, or null
    // when none matches.
    for (ColumnInfo columnInfo : columnInfoList) {
      if (filterF.equals(columnInfo.getColumnName())) {
        return columnInfo.getColumnVal();
      }
    }
    return null;
  }

  /**
   * 获取到整体的sql数据信息（主要是获取到数据修复的对应sql的查询范围）
   *
   * @param dataFixGenSqlScriptBo 数据修复bo信息
   * @param fixDataEntryCol       数据修复分录
   * @param whereSql              where 语句
   * @return
   */
  private String getDataQueryWhereSql(DataFixGenSqlScriptBo dataFixGenSqlScriptBo, DynamicObjectCollection fixDataEntryCol,
      String whereSql) {
    // Fills every placeholder with values gathered across all repair entries, since no single
    // entry is passed. An empty value set replaces the placeholder with nothing.
    Matcher matcher = TABLE_COLUMN_PATTERN.matcher(whereSql);
    while (matcher.find()) {
      String group = matcher.group(1);
      List<Object> columnParamList = new ArrayList<>(10);
      columnParamList.addAll(getOpParamValSet(dataFixGenSqlScriptBo, fixDataEntryCol, null, group));
      if (group.contains("+")) {
        whereSql = whereSql.replaceAll("\\+", "");
        group = group.replaceAll("\\+", "");
      }
      whereSql = whereSql.replaceAll("\\{" + group + "\\}",
          Matcher.quoteReplacement(Joiner.on(",").join(columnParamList)));
    }
    return whereSql;
  }

  /**
   * 根据模板信息获取到参数的列值
   *
   * @param dataFixGenSqlScriptBo 数据修复bo信息
   * @param fixDataEntryCol       数据修复分录信息
   * @param dataDyn               数据fixrwheresql
   * @param matcherGroup          表名.列名#数据类型
   * @return
   */
  private Set<Object> getOpParamValSet(DataFixGenSqlScriptBo dataFixGenSqlScriptBo, DynamicObjectCollection fixDataEntryCol,
      DynamicObject dataDyn, String matcherGroup) {
    Set<Object> columnParamSet = new HashSet<>(16);
    // Splits the group on dots. The first part is always the table name, and it is empty when the
    // value comes straight from the entries.
    String[] tableProArr = matcherGroup.split("\\.");
    String proName;
    String tableName = tableProArr[0];
    String[] fieldArr;
    String baseQueryPro = null;
    // 获取到表名的属性，有表名表示需要去查询数据库，没有表名就直接取数据
    if (tableProArr.length == 3) {
      // 父子项的情况为：父项.子项.字段
      proName = tableProArr[1];
      // Three parts mean table.parent.field#Type. For example, .org.id#Long gives proName org and
      // baseQueryPro org.id, which getDataFixParamObjVal uses for base-data properties.
      fieldArr = tableProArr[2].split("#");
      baseQueryPro = proName + "." + fieldArr[0];

    } else {
      // Two parts mean table.property#Type. For example, t_a.fnumber#String gives proName fnumber;
      // baseQueryPro stays null.
      fieldArr = tableProArr[1].split("#");
      proName = fieldArr[0];
    }
    // The part after # must be present, otherwise getProType fails on a missing index.
    String proType = getProType(fieldArr);
    if (StringUtils.isNotEmpty(tableName)) {
      // Modify reads the table's filter-key map. A table absent from the map makes every lookup
      // return no row, so the values fall back to the defaults of getSqlParamVal: 0 for Long, a
      // single space for String, the current time for Date. A given entry restricts the lookup to
      // that entry; otherwise all entries are used.
      if ("modify".equals(dataFixGenSqlScriptBo.getSceneOpType())) {
        String pageFilterFields = dataFixGenSqlScriptBo.getPageFilterFields();
        Map<String, RowData> fieldsRowDataMap =
            dataFixGenSqlScriptBo.getGlobalRelTableModOpMap().get(tableName);
        String[] pageFilterFieldArr = pageFilterFields.split(",");
        if (dataDyn != null) {
          addColumnParam(dataDyn, columnParamSet, proName, proType, fieldsRowDataMap, pageFilterFieldArr);
        } else {
          for (DynamicObject fixDyn : fixDataEntryCol) {
            addColumnParam(fixDyn, columnParamSet, proName, proType, fieldsRowDataMap, pageFilterFieldArr);
          }
        }
      } else {
        // Other operations read the stored row list of the table, collect every value of the
        // column named by the property from all rows, and convert each value by the placeholder
        // type.
        List<RowData> tableRowDataList = (List<RowData>) dataFixGenSqlScriptBo.getGlobalRelTableDelOpMap().get(tableName);
        List<Object> proValueList = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(tableRowDataList)) {
          tableRowDataList.stream().forEach(rowData -> {
            List<ColumnInfo> columnInfoList = rowData.getColumnInfoVoList();
            String finalProName = proName;
            proValueList.addAll(columnInfoList.stream()
                // filter不能出现多条数据
                .filter(vo -> vo.getColumnName().equals(finalProName)).map(ColumnInfo::getColumnVal)
                .collect(Collectors.toList()));
          });
        }
        if (!CollectionUtils.isEmpty(proValueList)) {
          proValueList.stream().forEach(paramObj -> {
            // 获取到对应的参数值
            Object paramValObj = getSqlParamVal(proType, paramObj);
            addColumnParamSet(columnParamSet, paramValObj);
          });
        }
      }
    } else {
      // 以下为场景模板中没有写名字的逻辑，单体的维护
      // 如果有传入分录对象
      if (fixDataEntryCol != null) {
        // When both an entry collection and a single entry are supplied, the collection takes
        // precedence. Day offsets are applied before formatting.
        for (DynamicObject dataFixDyn : fixDataEntryCol) {
          Object dataFixParamObjVal = getDataFixParamObjVal(proName, baseQueryPro, proType, dataFixDyn);
          // 若有偏移天数需要进行相加
          dataFixParamObjVal = addDayDate(fieldArr, proType, dataFixParamObjVal);
          addColumnParamSet(columnParamSet, getSqlParamVal(proType, dataFixParamObjVal));
        }
      } else if (dataDyn != null) {
        // 往上查找时没有分录对象传入
        Object dataFixParamObjVal = getDataFixParamObjVal(proName, baseQueryPro, proType, dataDyn);
        // 若有偏移天数需要进行相加
        dataFixParamObjVal = addDayDate(fieldArr, proType, dataFixParamObjVal);
        addColumnParamSet(columnParamSet, getSqlParamVal(proType, dataFixParamObjVal));
      }
    }
    return columnParamSet;
  }

  /**
   * @param fieldArr           字段定义关系
   * @param proType            字段类型
   * @param dataFixParamObjVal 字段值
   * @return 返回相加后的日期值
   */
  private Object addDayDate(String[] fieldArr, String proType, Object dataFixParamObjVal) {
    // Applies only to Date types with an offset. For example, Date+3 adds three days to the entry
    // value. A null value stays null, and getSqlParamVal then substitutes the current time. A
    // non-numeric offset makes parseInt throw.
    if ("Date".equals(proType) && fieldArr[1].contains("+")) {
      String dayDateArr = fieldArr[1];
      String addDayCountStr = dayDateArr.split("\\+")[1];
      if (dataFixParamObjVal == null) {
        return null;
      }
      dataFixParamObjVal = HRDateTimeUtils.addDay((Date)dataFixParamObjVal, Integer.parseInt(addDayCountStr));
    }
    return dataFixParamObjVal;
  }

  /**
   * Strips any day offset from the type. For example, Long stays Long and Date+2 becomes Date.
   */
  private String getProType(String[] fieldArr) {
    String proType;
    if (!fieldArr[1].contains("+")) {
      proType = fieldArr[1];
    } else {
      String dayDateArr = fieldArr[1];
      proType = dayDateArr.split("\\+")[0];
    }
    return proType;
  }

  /**
   * 添加修改映射的参数列
   *
   * @param dataDyn            数据行动态对象
   * @param columnParamSet     返回的列的映射关系
   * @param proName            属性名字
   * @param proType            属性类型
   * @param fieldsRowDataMap   字段与数据行的关系映射(映射主要是筛选字段和值共同转成的字符作为key，rowData作为value，取的是原始数据库的数据)
   * @param pageFilterFieldArr 页面映射的字段列表
   */
  private void addColumnParam(DynamicObject dataDyn, Set<Object> columnParamSet, String proName, String proType,
      Map<String, RowData> fieldsRowDataMap,
      String[] pageFilterFieldArr) {
    // Finds the original database row that matches this entry's filter key, reads the requested
    // column from it and formats it by type. Having no matching row leads to the type's default
    // value.
    RowData upFixDataRow = getUpFixDataRow(dataDyn, fieldsRowDataMap, pageFilterFieldArr);
    Object columnVal = getColumnVal(upFixDataRow, proName);
    // 获取到对应的参数值
    Object sqlParamVal = getSqlParamVal(proType, columnVal);
    addColumnParamSet(columnParamSet, sqlParamVal);
  }

  private void addColumnParamSet(Set<Object> columnParamSet, Object dataFixParamObjVal) {
    // Null values are dropped, including every value whose type is not Date, String or Long, since
    // getSqlParamVal returns null for those.
    if (dataFixParamObjVal != null && columnParamSet != null) {
      columnParamSet.add(dataFixParamObjVal);
    }
  }

  /**
   * 获取到数据行对象（主要通过数据页面的筛选字段的值转换成对应的值用（字符串）取获取数据信息）
   *
   * @param dataDyn            字段值来源
   * @param fieldsRowDataMap   字段与数据行的关系映射
   * @param pageFilterFieldArr 校验的字段列表
   * @return
   */
  private RowData getUpFixDataRow(DynamicObject dataDyn, Map<String, RowData> fieldsRowDataMap,
      String[] pageFilterFieldArr) {
    // No map for the table means no match. Each page filter item such as FPERSONID-person.id#Long
    // contributes the entry's person.id value, read through getDataFixParamObjVal with proName
    // person. The concatenated values must equal the key built from the database row in
    // queryUpGlobalDepDataMap, otherwise no row is found.
    if (fieldsRowDataMap == null) {
      return null;
    }
    StringBuilder pageFilterKeySb = new StringBuilder();
    for (String pageFilterF : pageFilterFieldArr) {
      String[] filterFieldArr = pageFilterF.split("-");
      String[] pageTypeArr = filterFieldArr[1].split("#");
      String dynProName = pageTypeArr[0];
      String[] dynProArr = dynProName.split("\\.");
      Object dataFixParamObjVal =
          getDataFixParamObjVal(dynProArr[0], dynProName, pageTypeArr[1], dataDyn);
      if (dataFixParamObjVal != null) {
        pageFilterKeySb.append(dataFixParamObjVal);
      }
    }
    return fieldsRowDataMap.get(pageFilterKeySb.toString());
  }

  /**
   * 数据修复基础表的值（通过模板信息获取到对应的值）
   *
   * @param proName  属性名称
   * @param proType  字段类型
   * @param dataFixDyn 数据维护动态对象
   * @return
   */
  private Object getDataFixParamObjVal(String proName, String baseQueryPro, String proType, DynamicObject dataFixDyn) {
    Object paramsObj;
    // Properties unknown to the tool entity give null. For base-data properties the dotted path,
    // such as org.id, is read. For others, the property value is read directly.
    if (!this.dataFixToolProTypeMap.containsKey(proName)) {
      return null;
    }
    IDataEntityProperty iDataEntityProperty = this.dataFixToolProTypeMap.get(proName);
    if (iDataEntityProperty instanceof IBasedataField) {
      // 针对基础资料，需要取其中的主键进行拼接
      paramsObj = dataFixDyn.get(baseQueryPro);
    } else {
      paramsObj = dataFixDyn.get(proName);
    }
    return paramsObj;
  }

  /**
   * 获取到对应的SQL参数列
   *
   * @param proType  字段类型
   * @param paramObj 参数内容
   * @return
   */
  private Object getSqlParamVal(String proType, Object paramObj) {
    // Formats a value as SQL literal text. Date becomes {ts'yyyy-MM-dd HH:mm:ss'}, and a null date
    // becomes the current time. String is single-quoted with inner quotes doubled, so a'b becomes
    // 'a''b', and null becomes ' '. Long is passed through and null becomes 0. Any other type
    // yields null.
    Object param = null;
    if (proType.equals("Date")) {
      // 参数的默认值
      if (paramObj == null) {
        paramObj = new Date();
      }
      param = "{ts'" + DateUtils.date2String((Date)paramObj, "yyyy-MM-dd HH:mm:ss") + "'}";
    } else if (proType.equals("String")) {
      if (paramObj == null) {
        param = "' '";
        return param;
      }
      // 单引号需转义，避免拼接进sql后破坏语句
      param = "'" + String.valueOf(paramObj).replace("'", "''") + "'";
    } else if (proType.equals("Long")) {
      if (paramObj == null) {
        paramObj = 0L;
        return paramObj;
      }
      param = paramObj;
    }
    return param;
  }

  /**
   * 获取到对应实体的字段类型
   *
   * @param entityNumber 实体的编码
   * @return
   */
  public MainEntityType getMainEntityType(String entityNumber) {
    // Reads the entity's metadata from the platform cache; genFixDataSql uses only its field map.
    MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
    if ((Object) mainType instanceof QueryEntityType) {
      return mainType;
    }
    return mainType;
  }

  /**
   * 根据表面获取到数据列表
   *
   * @param relTableName      关联表名
   * @param complexRelTable   合并表名
   * @param dbRoute           库路由
   * @param selectProperties  查询sql语句的属性
   * @param whereSql          查询SQL的where语句
   * @return
   */
  public List<RowData> queryTableDataList(String relTableName, String complexRelTable,
      DBRoute dbRoute,
      StringBuilder selectProperties, String whereSql) {
    // The primary key is looked up on the related table even when a composite table is queried.
    // Without a key, an empty list is returned and no query runs.
    List<String> primaryKeys = DB.getPrimaryKeys(dbRoute, relTableName);
    if (CollectionUtils.isEmpty(primaryKeys)) {
      return new ArrayList<>(10);
    }
    // The first key is uppercased and appended to the caller's select builder unless its text
    // already contains it. That change is visible in the diagnostic SQL built afterwards.
    final String primaryKey = primaryKeys.get(0).toUpperCase();
    // 用于查询最新的数据进行主键的返回
    if (!selectProperties.toString().contains(primaryKey)) {
      selectProperties.append(",").append(primaryKey);
    }
    String tableName = StringUtils.isNotEmpty(complexRelTable) ? complexRelTable : relTableName;
    final SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("SELECT ").append(selectProperties.toString());
    sqlBuilder.append(" FROM ").append(tableName);
    sqlBuilder.append(" WHERE ").append(whereSql);
    sqlBuilder.append(";");
    // Copies every result column of every row into a RowData, in metadata order. The key value is
    // recorded only when a column name exactly equals the uppercased key name.
    ResultSetHandler<List<RowData>> action = rs -> {
      final List<RowData> list = new ArrayList<>(10);
      final ResultSetMetaData resultSetMetaData = rs.getMetaData();
      final int fieldCount = resultSetMetaData.getColumnCount();
      List<String> columnNameList = new ArrayList<>(fieldCount);
      for (int i = 1; i <= fieldCount; i++) {
        // 记录查询结果的列名
        columnNameList.add(resultSetMetaData.getColumnName(i));
      }
      while (rs.next()) {
        RowData rowData = new RowData();
        for (String columnName : columnNameList) {
          ColumnInfo columnInfo = new ColumnInfo();
          Object columnVal = rs.getObject(columnName);
          if (columnName.equals(primaryKey)) {
            rowData.setPkProName(columnName).setPkIdVal(columnVal);
          }
          columnInfo.setColumnName(columnName).setColumnVal(columnVal);
          rowData.getColumnInfoVoList().add(columnInfo);
        }
        list.add(rowData);
      }
      return list;
    };
    return DB.query(dbRoute, sqlBuilder, action);
  }

  @Override
  public SqlGenScript getExeSqlStr(Long dataFixPkId) {
    DynamicObject dataFixSqlGenDyn;
    // Generates the scripts on demand. When no generation record exists yet, the tool record is
    // loaded and passed to genFixDataSql, then the lookup is repeated. Null is returned when
    // either the tool record or the generated record cannot be found.
    DynamicObject[] dataFixSqlGenDynArr = this.dataFixSqlGenEntityService
        .loadDynamicObjectArray(new QFilter[] {new QFilter("datefixtoolid.id", "=", dataFixPkId)});
    if (dataFixSqlGenDynArr == null || dataFixSqlGenDynArr.length < 1) {
      QFilter dataFixFilter = new QFilter("id", "=", dataFixPkId);
      DynamicObject[] dataFixToolDynArr = dataFixToolEntityService.loadDynamicObjectArray(dataFixFilter.toArray());
      if (ObjectUtils.isEmpty(dataFixToolDynArr)) {
        return null;
      } else {
        LOG.info("genFixDataSql start,dataFixPkId={}",dataFixPkId);
        long startTime = System.currentTimeMillis();
        this.genFixDataSql(dataFixToolDynArr[0]);
        LOG.info("genFixDataSql end,dataFixPkId={},cost={}ms",dataFixPkId, System.currentTimeMillis() - startTime);
        dataFixSqlGenDynArr = this.dataFixSqlGenEntityService
            .loadDynamicObjectArray(new QFilter[] {new QFilter("datefixtoolid.id", "=", dataFixPkId)});
        if (dataFixSqlGenDynArr == null || dataFixSqlGenDynArr.length == 0) {
          return null;
        }
        dataFixSqlGenDyn = dataFixSqlGenDynArr[0];
      }
    } else {
      dataFixSqlGenDyn = dataFixSqlGenDynArr[0];
    }
    Set<String> dbRouteKeySet = new HashSet<>(16);
    String sceneName = dataFixSqlGenDyn.getString("scenename");
    String dataVersion = dataFixSqlGenDyn.getString("dataversion");
    DynamicObjectCollection dynCol = dataFixSqlGenDyn.getDynamicObjectCollection("entryentity");
    // The scene description is split on the ideographic full stop, and each piece goes on its own
    // line inside the leading comment block.
    String[] descriptionArr = dataFixSqlGenDyn.getString("description").split("。");
    StringBuilder sqlStrSb = new StringBuilder();
    sqlStrSb.append("/**").append("\r\n").append("  ").append(ResManager.loadKDString("提示：", "DataFixServiceImpl_7",
        "hrmp-hric-business", new Object[0])).append("\r\n");
    // 设置append场景描述
    for (String description : descriptionArr) {
      sqlStrSb.append("  ").append(description).append("\r\n");
    }
    sqlStrSb.append(" */").append("\r\n");
    sqlStrSb.append("\r\n").append("\r\n");
    // The query section appears only when relquerysql holds text, which is set when some
    // dependency query returned no rows.
    if (StringUtils.isNotBlank(dataFixSqlGenDyn.getString("relquerysql"))) {
      String title = ResManager.loadKDString("--- 查询脚本如下：", "DataFixServiceImpl_4", "hrmp-hric-business",
          new Object[0]);
      sqlStrSb.append(title).append("\r\n");
      // 全局数据定位的脚本（查询脚本）
      sqlStrSb.append(dataFixSqlGenDyn.getString("relquerysql")).append("\r\n").append("\r\n");
    }
    // 生成的备份脚本内容
    sqlStrSb.append(
        ResManager.loadKDString("--- 备份脚本如下：", "DataFixServiceImpl_0", "hrmp-hric-business", new Object[0])).append(
        "\r\n");
    // The same route set is passed to both sections, so each route's header line is printed once,
    // in the backup section only.
    getDownloadSql(dbRouteKeySet, dynCol, sqlStrSb, "baksql");
    String noticeMsg = ResManager.loadKDString("请务必先备份好数据再进行数据修复", "DataFixServiceImpl_1", "hrmp-hric-business",
        new Object[0]);
    sqlStrSb.append("\r\n").append("\r\n").append("\r\n");
    sqlStrSb.append("/**").append("\r\n").append("EMPTY").append(noticeMsg).append("\r\n").append(" */").append(
        "\r\n");
    // 生成的执行脚本内容
    sqlStrSb.append(ResManager
        .loadKDString("--- 执行脚本如下：", "DataFixServiceImpl_2", "hrmp-hric-business", new Object[0])).append(
        "\r\n");
    getDownloadSql(dbRouteKeySet, dynCol, sqlStrSb, "exesql");
    SqlGenScript sqlGenScript = new SqlGenScript(dataFixPkId, sceneName, dataVersion, sqlStrSb.toString());
    // 打入标签，用于判断是否跨库等
    sqlGenScript.setCrossDb(dataFixSqlGenDyn.getBoolean("crossdb"));
    sqlGenScript.setHasGlobalData(dataFixSqlGenDyn.getBoolean("hasglobaldata"));
    // 生成无数据的返回提示
    sqlGenScript.setNoDataDesc(dataFixSqlGenDyn.getString("nodatadesc"));
    return sqlGenScript;
  }

  private void getDownloadSql(Set<String> dbRouteKeySet, DynamicObjectCollection dynCol, StringBuilder sqlStrSb,
      String proName) {
    // Backup or execution text is appended in entry order, with a route header line printed before
    // the first entry of each new route.
    for (DynamicObject dyn : dynCol) {
      String dbRouteKey = dyn.getString("dbroutekey");
      // dbRouteKey，不能重复
      if (!dbRouteKeySet.contains(dbRouteKey)) {
        sqlStrSb.append("\r\n");
        sqlStrSb.append("---------------------dbRouteKey:").append(dbRouteKey).append("\r\n");
      }
      String exeSql = HricDynamicObjectUtils.getBigText(dyn, proName);
      // 合并的语句需要将前一行最后的分号去掉
      if (exeSql.length() > 2 && "OR".equals(exeSql.substring(0, 2))) {
        sqlStrSb.delete(sqlStrSb.length() - 3, sqlStrSb.length());
        sqlStrSb.append(" ").append(exeSql).append("\r\n");
      } else {
        sqlStrSb.append(exeSql).append("\r\n");
      }
      dbRouteKeySet.add(dbRouteKey);
    }

  }

  /**
   * 生成备份表的脚本
   *
   * @param dataFixGenSqlScriptBo 修复sql信息
   * @return
   */
  @Override
  public String genBakCreateTableSql(DataFixGenSqlScriptBo dataFixGenSqlScriptBo) {
    StringBuilder sqlSb = new StringBuilder();
    // Emits a structure-only copy in each supported dialect. Oracle and SQL Server use an empty
    // SELECT with WHERE 1 = 0, PostgreSQL uses LIKE ... INCLUDING ALL, and MySQL and GaussDB use
    // CREATE TABLE ... LIKE. Any other database type yields an empty string.
    if (DBType.Oracle.getValue() == dataFixGenSqlScriptBo.getDbType()) {
      sqlSb.append("CREATE TABLE ").append(dataFixGenSqlScriptBo.getBakTableName()).append(" AS SELECT * FROM ")
          .append(dataFixGenSqlScriptBo.getTableName()).append(" WHERE 1 = 0;");
    } else if (DBType.PostgreSQL.getValue() == dataFixGenSqlScriptBo.getDbType()) {
      sqlSb.append("CREATE TABLE ").append(dataFixGenSqlScriptBo.getBakTableName()).append(" (LIKE ")
          .append(dataFixGenSqlScriptBo.getTableName()).append(" INCLUDING ALL);");
    } else if (DBType.MySQL.getValue() == dataFixGenSqlScriptBo.getDbType() || DBType.GaussDB.getValue() == dataFixGenSqlScriptBo.getDbType()) {
      sqlSb.append("CREATE TABLE ").append(dataFixGenSqlScriptBo.getBakTableName()).append(" LIKE ")
          .append(dataFixGenSqlScriptBo.getTableName()).append(";");
    } else if (DBType.SQLServer.getValue() == dataFixGenSqlScriptBo.getDbType()) {
      sqlSb.append("CREATE TABLE ").append(dataFixGenSqlScriptBo.getBakTableName()).append(" AS SELECT * FROM ")
          .append(dataFixGenSqlScriptBo.getTableName()).append(" WHERE 1 = 0;");
    }
    return sqlSb.toString();
  }

  /**
   * 检验是否跨库
   *
   * @param relRouteKey
   * @param routeKey
   * @return
   */
  private Boolean checkCrossDb(String relRouteKey, String routeKey) {
    // An empty related route key never counts as cross-database. Otherwise both keys are resolved
    // to database sharing ids, and only differing ids return true.
    DBConfigUtil dbConfigUtil = new DBConfigUtil();
    if (!StringUtils.isEmpty(relRouteKey)) {
      String relRouteSchema = dbConfigUtil.getDBConfigSharingId(relRouteKey);
      String routeSchema = dbConfigUtil.getDBConfigSharingId(routeKey);
      if (!StringUtils.equals(routeSchema, relRouteSchema)) {
        return true;
      }
    }
    return false;
  }

}
