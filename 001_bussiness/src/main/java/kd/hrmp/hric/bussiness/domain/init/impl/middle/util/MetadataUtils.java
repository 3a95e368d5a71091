/*
 * Static helpers for creating, saving and querying form metadata for middle tables.
 * createBlankModel and save choose between the designer API and a direct path
 * (createBlankModelSimple, saveSimple), based on a config switch and on whether the current ISV
 * has an id. The query helpers read T_META_FORMDESIGN on the meta route, using one placeholder per
 * key, and pack rows into MetadataBo objects keyed by id. getMetadataInheritPath combines those
 * results with extension rows to give each form's full inherit path.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.bo.MetadataBo;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.exception.KDHricException;

/**
 * 元数据操作通用方法
 */
public abstract class MetadataUtils {

    /**
     * One shared designer instance serves every static call that delegates to the designer.
     */
    public static final DesignerData DESIGNER_DATA = new DesignerData();

    /**
     * 根据number或id 查询元数据
     */
    private static final String QUERY_METADATA_SQL = "SELECT FID id, FMasterId masterId, FParentId parentId, FVERSION version, FNumber number, finheritpath inheritPath, fmodifydate modifyDate from  T_META_FORMDESIGN WHERE  %s in (%s);";

    /**
     * 查询ext元数据
     */
    private static final String METADATA_EXT_SQL = "SELECT FId id, FMasterId masterId, FNumber number, finheritpath inheritPath, fmodifydate modifyDate from  T_META_FORMDESIGN WHERE fmasterid in (%s) and ftype = '2' order by fmasterid, FInheritPath desc;";

    /**
     * 元数据详情sql
     */
    private static final String METADATA_DETAIL_SQL = "SELECT FID, FMasterId, FParentId, FNumber number, FVERSION, FNumber, finheritpath, fmodifydate from  T_META_FORMDESIGN WHERE  fid in (%s);";

    private static final String TABLE_NAME_META_FORMDESIGN = "T_META_FORMDESIGN";

    /**
     * check number
     */
    public static boolean checkNumber(String number) {
        return DESIGNER_DATA.checkNumber(number);
    }

    /**
     * 新建中间表元数据
     *
     * @param parameters
     * @return
     */
    public static Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        // The designer path is the default. When it is switched off, the form is built directly
        // from its parent template.
        if (useBosDesigner()) {
            return DESIGNER_DATA.createBlankModel(parameters);
        }
        return createBlankModelSimple(parameters);
    }

    private static boolean useBosDesigner() {
        // Setting 'midtable.generate.no.bos.designer' to true, in any letter case, forces the
        // direct path. Otherwise the designer is used only when the current ISV info has a
        // non-empty id.
        if (Boolean.TRUE.toString().equalsIgnoreCase(BaseConfigServiceHelper.get("midtable.generate.no.bos.designer"))) {
            return false;
        }
        return HRStringUtils.isNotEmpty(ISVService.getISVInfo().getId());
    }

    /**
     * save metadata
     *
     * @param content
     * @return
     */
    public static Map<String, Object> save(Map<String, Object> content) {
        // Uses the same switch as createBlankModel, so creating and saving follow one path while
        // the config and ISV info are unchanged.
        if (useBosDesigner()) {
            return DESIGNER_DATA.save(content, true);
        }
        return saveSimple(content);
    }

    public static DynamicProperty getDynamicProperty(String entityNumber, String prop) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Resolves the property from the cached runtime type of the entity number.
        return type.getProperty(prop);
    }

    /**
     * 获取表单元信息
     *
     * @param number
     * @return
     */
    public static Map<String, Object> getDesignerMetadata(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        // Loaded in the current request's language. A null result is returned without the extra
        // entries.
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
        if (designerMetadata != null) {
            // Fixed subSystem and isv values are attached to every loaded map.
            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv", "kingdee");
        }
        return designerMetadata;
    }

    public static List<MainEntityType> getEntityTypeList(String number) {
        List<MainEntityType> entityTypeList = new ArrayList<>();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        // A query entity expands into its main entity followed by all its join entities. Any other
        // type is added alone, so the list has at least one element.
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            entityTypeList.add(queryType.getMainEntityType());
            entityTypeList.addAll(queryType.getAllJoinEntityType());
        } else {
            entityTypeList.add(mainType);
        }
        return entityTypeList;
    }

    /**
     * 获取元数据的 ext 开发元数据
     */
    public static String getExtMetaNumber(String number) {
        List<String> nodeList = new ArrayList<>();
        String entityId = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        // An unknown number fails with KDBizException before any query runs.
        if (StringUtils.isEmpty(entityId)) {
            throw new KDBizException("metadata not exists, number = " + number);
        }
        nodeList.add(MetadataDao.getIdByNumber(number, MetaCategory.Form));
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Selects the numbers of extension rows whose master is this form, in ascending
        // inherit-path order.
        sqlBuilder.append("SELECT FNumber from ")
                .append(TABLE_NAME_META_FORMDESIGN)
                .append(" WHERE ")
                .appendIn("FMasterId", nodeList.toArray())
                .append(" and FType = '2' order by FInheritPath");

        ResultSetHandler<List<String>> action = rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString("FNumber"));
            }
            return list;
        };
        List<String> list = DB.query(DBRoute.meta, sqlBuilder, action);
        // The first row, which has the smallest inherit path, wins. With no extension rows the
        // given number itself is returned; for example 'abc' with none returns 'abc'.
        return CollectionUtils.isEmpty(list) ? number : list.get(0);
    }

    /**
     * 获取metaData Id和number的关系
     */
    public static Map<String, MetadataBo> getMetadataBoByNumberMap(Set<String> numberSet) {
        String queryField = "fnumber";
        // The result map is keyed by metadata id, not by number, even for this number lookup.
        return getStringMetadataBoMap(queryField, numberSet);
    }

    /**
     * 获取metaData Id和number的关系
     */
    public static Map<String, MetadataBo> getMetadataBoByIdMap(Set<String> idSet) {
        String queryField = "fid";
        return getStringMetadataBoMap(queryField, idSet);
    }

    private static Map<String, MetadataBo> getStringMetadataBoMap(String key, Set<String> keySet) {
        // For example, three numbers give "fnumber in (?,?,?)". The values are bound in the set's
        // iteration order, which is the same order that produced the placeholders.
        String sql = String.format(Locale.ROOT, QUERY_METADATA_SQL, key, getOccupySymbel(keySet));
        Map<String, MetadataBo> metadataBoMap = HRDBUtil.query(DBRoute.meta, sql, keySet.toArray(), resultSet -> {
            Map<String, MetadataBo> map = Maps.newHashMapWithExpectedSize(AppConstants.MAP_SIZE);
            while (resultSet.next()) {
                MetadataBo metadataBo = packageBo(resultSet);
                map.put(metadataBo.getId(), metadataBo);
            }
            return map;
        });
        return metadataBoMap;
    }

    /**
     * Reads by the SQL aliases, so any query passed here must alias id, masterId, modifyDate,
     * inheritPath and number.
     */
    private static MetadataBo packageBo(ResultSet resultSet) throws SQLException {
        MetadataBo metadataBo = new MetadataBo();
        metadataBo.setId(resultSet.getString("id"));
        metadataBo.setMasterId(resultSet.getString("masterId"));
        metadataBo.setModifyDate(resultSet.getTimestamp("modifyDate"));
        metadataBo.setInheritPath(resultSet.getString("inheritPath"));
        metadataBo.setNumber(resultSet.getString("number"));
        return metadataBo;
    }

    private static String getOccupySymbel(Set<String> numberSet) {
        // One '?' per element, joined by commas: a three-element set gives '?,?,?'.
        List<String> list = numberSet.stream().map(it -> "?").collect(Collectors.toList());
        return StringUtils.join(list.toArray(), ",");
    }

    /**
     * 获取metaData 最原始的inheritPath 以及继承关系
     *
     * @param boMap
     * @return
     */
    public static Map<String, String> getMetadataInheritPath(Map<String, MetadataBo> boMap) {
        // Builds an id-to-number map in which duplicate ids keep the first number. Only its keys
        // are used below, as the master ids and the query parameters.
        Set<MetadataBo> boSet = boMap.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toSet());
        Map<String, String> map = boSet.stream().collect(Collectors.toMap(it -> it.getId(), it -> it.getNumber(), (o1, o2) -> o1));
        String sql = String.format(Locale.ROOT, METADATA_EXT_SQL, getOccupySymbel(map.keySet()));

        List<MetadataBo> metadataBoList = HRDBUtil.query(DBRoute.meta, sql, map.keySet().toArray(), resultSet -> {
            List<MetadataBo> boList = Lists.newArrayList();
            while (resultSet.next()) {
                boList.add(packageBo(resultSet));
            }
            return boList;
        });
        // Groups extension rows by master id. Each group keeps the query's descending inherit-path
        // order.
        Map<String, List<MetadataBo>> mapList = metadataBoList.stream().collect(Collectors.groupingBy(it -> it.getMasterId()));
        // Starting value for each form is its inherit path, a comma, then its id; for example path
        // 'p1' and id 'f1' give 'p1,f1'.
        Map<String, String> resultMap = boMap.entrySet().stream().map(Map.Entry::getValue)
                .collect(Collectors.toMap(it -> it.getId(), it -> it.getInheritPath() + "," + it.getId()));
        for (Map.Entry<String, List<MetadataBo>> entry : mapList.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            MetadataBo bo = entry.getValue().get(0);
            // An extension overrides its master's entry. For example, an extension with path
            // 'p1,f1' and id 'e1' under master 'f1' gives 'p1,f1,e1'.
            resultMap.put(entry.getKey(), bo.getInheritPath() + "," + bo.getId());
        }
        return resultMap;
    }

    /**
     * 创建中间表元数据——非bos产品
     *
     * @param parameters
     * @return
     */
    public static Map<String, Object> createBlankModelSimple(Map<String, Object> parameters) {
        // Reads model type, key, name, parent template id, app id and dev type from the
        // parameters. Dev type defaults to '0' when blank.
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        String objName = (String) parameters.get("name");
        // The name is stored under zh_CN only.
        LocaleString name = new LocaleString("zh_CN", objName);
        String parentId = (String) parameters.get("parentId");
        String bizappid = (String) parameters.get("bizappid");
        String devType = (String) parameters.get("devType");
        devType = (StringUtils.isBlank(devType)) ? "0" : devType;

        FormTemplateFactory.createTemplate(modelType);
        FormMetadata formMeta;
        EntityMetadata entityMeta;
        String entityId;
        // The parent template's runtime form is loaded and turned into the new form by giving it a
        // freshly generated id.
        formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(parentId, MetaCategory.Form);

        formMeta.setId(DBServiceHelper.genStringId());

        String inheritPath = formMeta.getInheritPath();
        formMeta.setModelType(modelType);
        formMeta.setParentId(parentId);
        formMeta.setDevType(devType);

        if (!StringUtils.isEmpty(parentId)) {

            // The parent is appended to the inherited path. For example, an empty path with parent
            // 'P' gives 'P', and path 'A' gives 'A,P'.
            if (StringUtils.isBlank(inheritPath)) {

                inheritPath = parentId;

            } else inheritPath = inheritPath + ',' + parentId;

            formMeta.setInheritPath(inheritPath);

            //设置控件元信息可继承
            setInheritFlag(formMeta.getItems());
        }

        formMeta.setKey(key);
        formMeta.setName(name);

        entityId = (String) parameters.get("entityId");

        // A blank parent id stops here with KDHricException, before any entity metadata is read.
        if (StringUtils.isBlank(parentId)) {

            throw new KDHricException("templdate id should not be empty");
        }
        // Still reads the template's entity, because the form's entity id is replaced only later.
        // The entity then takes the new form id, so form and entity share one id.
        entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        entityMeta.setParentId(parentId);
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);
        // Marks the root as a real entity rather than a template. Bill roots also get an empty
        // default page setting for each list and bill layout.
        entityMeta.getRootEntity().setTemplate(false);
        if (entityMeta.getRootEntity() instanceof BillEntity) {
            ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }
        setInheritFlag(entityMeta.getItems());

        // Any entityId from the parameters is overwritten here with the new form id.
        entityId = formMeta.getId();
        entityMeta.setKey(key);
        entityMeta.setName(name);
        entityMeta.getRootEntity().setKey(key);
        // The root entity's data goes to the 'hmp' db route.
        entityMeta.getRootEntity().setdbRoute("hmp");
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);

        // Binding and setting the entity id only after the entity is configured links the new form
        // to the new entity instead of the template's.
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);
        formMeta.setIsv("kingdee");

        // Nothing is persisted here. The caller gets the design map built in zh_CN.
        return formMeta.buildDesignMeta("zh_CN");
    }

    /**
     * 中间表元数据保存——非bos版
     *
     * @param content
     * @return
     */
    public static Map<String, Object> saveSimple(Map<String, Object> content) {
        // Content must carry a 'formmeta' map with ModelType. The whole content is converted to
        // form metadata, and its entity metadata is saved alongside.
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = new FormMetadataConverter().convertTo(content);
        EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
        // The entity takes the form's ISV sign, so both are written under the same sign.
        entityMetadata.setIsvSign(metadata.getIsvSign());
        // 清除Id缓存
        clearSubRuntimeMeta((FormMetadata) metadata);
        // The writer saves the form and its entity together for the given model type.
        return new MetadataWriter(modelType).save(true, metadata, entityMetadata);
    }

    /**
     * Wraps the single form id in a list for the DAO call.
     */
    private static void clearSubRuntimeMeta(AbstractMetadata formMeta) {
        List<String> formIds = new ArrayList<>();
        formIds.add(formMeta.getId());
        MetadataDao.clearSubRuntimeMeta(formIds);
    }

    /**
     * 设置控件可继承
     *
     * @param elementList
     */
    private static void setInheritFlag(List<? extends AbstractElement> elementList) {
        // Marks each element inheritable. createBlankModelSimple applies this to the form's items
        // and to the entity's items.
        elementList.forEach(ele -> ele.setInherit(true));
    }

}
