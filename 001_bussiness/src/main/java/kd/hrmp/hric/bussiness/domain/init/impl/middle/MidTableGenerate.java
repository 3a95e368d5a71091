/*
 * Builds or updates the designer metadata and physical table of an import template's staging
 * table. It uses the template's business object and the field rows ticked for import. The
 * constructor reads the template and builds the alias-to-MidField map.
 * autoGenerateMiddleTableAndMetadata then validates, loads the business object's designer metadata
 * and the existing (or a blank) staging metadata, works out which nodes to remove and add, and
 * runs node handlers over a shared MetaInfoContext. It then drops collected columns, saves the
 * metadata and its unit, aligns column types and indexes the batch-number column. The steps must
 * run in this order because later steps read state set by earlier ones, such as metaInfoContext.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IInitMetadataEntityService;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.EntityMetaNodeHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.EntityTreeNodeHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.FormMetaNodeHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.IsvInfoHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.ListMetaNodeHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.MysqlRowSizeLimitHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.NodeHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.NodeRepeatHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.handle.UiNodeHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.BizObjectMetaItemInfo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.MidTableAlterHandle;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.util.MetadataUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.util.TableUtils;

/**
 * 缓存表生成: 根据引入模板生成缓存表元数据、表字段及索引
 */
public class MidTableGenerate {

    private static final Log LOG = LogFactory.getLog(MidTableGenerate.class);
    /**
     * 明细 treeentryentity
     */
    private static final String TREEENTRYENTITY="treeentryentity";
    /**
     * 是否引入
     */
    private static final String FIELD_ISIMPORT = "isimport";

    /**
     * 业务对象
     */
    private static final String BIZ_OBJECT = "entityobjscope";


    /**
     * Static, so it is computed once at class load from an empty "hric_initmidtpl" object and
     * shared by every instance; all DDL in this class (column drops, index creation) is routed
     * with this key.
     */
    private static String dbRouteKey = new HRBaseServiceHelper("hric_initmidtpl").generateEmptyDynamicObject().getDataEntityType().getDBRouteKey();

    /**
     * Used for saving the staging metadata in doSaveMetadata and its unit in doSaveUnit.
     */
    private IInitMetadataEntityService iInitMetadataEntityService = ServiceFactory.getService(IInitMetadataEntityService.class);
    /**
     * 缓存表标识
     */
    private String midNumber;

    /**
     * 业务对象
     */
    private DynamicObject bizObject;

    /**
     * 业务对象标识
     */
    private String bizObjectNumber;
    /**
     * 缓存表字段{生成缓存表列：业务对象字段} 根据业务对象主子表去掉1:N字段
     */
    private LinkedHashMap<String, MidField> midFieldMap = Maps.newLinkedHashMapWithExpectedSize(16);

    /**
     * 业务对象设计期元数据
     */
    private Map<String, Map<String, Object>> bizObjectMetaMap;

    /**
     * 新建\更新 前缓存表元数据信息
     */
    private Map<String, Object> midOldMeta;

    /**
     * 缓存表元数据信息
     */
    private Map<String, Object> midNewMeta;
    /**
     * Aliases to add and old node keys to remove; both are set by compareMidMeta and consumed by
     * the handlers in modifyNewMidMeta.
     */
    private List<String> addNodeList;
    private List<String> removeNodeList;
    /**
     * When true, doSaveUnit returns without saving a unit.
     */
    private boolean existMeta;
    /**
     * Main entity types of the business object, filled in init; getProperty searches only these.
     */
    private List<MainEntityType> entityTypeList;
    /**
     * 上下文, 缓冲区
     */
    private MetaInfoContext metaInfoContext;

    private DynamicObject importTemplateDy;

    /**
     * Filled only by doCheck; getErrorMsgList returns this same list.
     */
    private List<String> errorMsgList=Lists.newArrayList();


    /**
     * init runs inside the constructor, so the field map is already built from the template rows
     * when the public method is called.
     */
    public MidTableGenerate(DynamicObject importTemplateDy) {
        this.importTemplateDy = importTemplateDy;
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        this.midNumber = importTemplateDy.getString("intermediatetable");
        this.bizObject = importTemplateDy.getDynamicObject(BIZ_OBJECT);
        // With no business object, the method returns early and midFieldMap keeps its empty
        // initial map, so doCheck reports both the missing object and "no importable properties".
        if(Objects.isNull(bizObject)){
            return ;
        }
        this.bizObjectNumber = bizObject.getString("number");
        this.entityTypeList = MetadataUtils.getEntityTypeList(this.bizObjectNumber);
        // Must follow the line above, because getProperty iterates entityTypeList while the map is
        // built.
        this.midFieldMap = getMidFieldMap();
    }

    public boolean autoGenerateMiddleTableAndMetadata() {
        // 校验
        if(doCheck()){
            LOG.error("error msg: {}", errorMsgList);
            return false;
        }
        LOG.info(ResManager.loadKDString("开始生成缓存表, 缓存表标识: {}, 业务对象标识: {}","MidTableGenerate_0","hrmp-hric-business"),
                this.midNumber, this.bizObjectNumber);

        // printTimeCostLog always passes null, so the lambda parameter is unused.
        printTimeCostLog(ResManager.loadKDString("1.初始化设计期元数据信息","MidTableGenerate_1","hrmp-hric-business"), params -> {
            // 初始化设计器信息
            this.initDesignerMeta();
        });
        printTimeCostLog(ResManager.loadKDString("2.修改元数据节点信息","MidTableGenerate_2","hrmp-hric-business"), params -> {
            // 修改节点信息
            this.doModifyMidMeta();
        });
        // 删除主表的多语言字段
        printTimeCostLog(ResManager.loadKDString("2.1删除主表通用语言字段","MidTableGenerate_14","hrmp-hric-business"), params -> this.tryDropMainGLColumn());
        // 保存元数据
        printTimeCostLog(ResManager.loadKDString("3.保存元数据","MidTableGenerate_3","hrmp-hric-business"), params -> { this.doSaveMetadata();});
        // If saving the metadata in step 3 throws, this step and all later ones are skipped.
        printTimeCostLog(ResManager.loadKDString("4.保存元数据分组","MidTableGenerate_4","hrmp-hric-business"), params -> {this.doSaveUnit();});
        // 比对并修改缓存表字段类型
        printTimeCostLog(ResManager.loadKDString("5.对比并修改缓存表字段类型","MidTableGenerate_5","hrmp-hric-business"), params -> this.compareAndAlterColumn());
        // 添加索引
        printTimeCostLog(ResManager.loadKDString("6.生成缓存表索引","MidTableGenerate_6","hrmp-hric-business"), params -> TableUtils.addIndexOnTable(dbRouteKey, midNumber, "finitbatchnumber"));
        return true;
    }

    private void tryDropMainGLColumn() {
        Set<String> dropMainTableColumnSet = metaInfoContext.getDropMainTableColumnSet();
        String midTableName = "t_" + midNumber;
        // Each column is dropped on its own, and a failure is only logged, so one failed drop does
        // not stop the remaining drops or the generation.
        dropMainTableColumnSet.forEach(columnName -> {
            try {
                TableUtils.dropTableColumn(dbRouteKey, midTableName, columnName);
            } catch (Exception ex) {
                LOG.error(ex);
            }
        });
    }

    private void compareAndAlterColumn() {
        new MidTableAlterHandle(metaInfoContext).handle();
    }

    private void doModifyMidMeta() {
        // 节点对比删除逻辑
        this.compareMidMeta();
        // 根据业务对象/缓存对象信息初始化更新缓存表
        this.modifyNewMidMeta();
        // 打印节点信息
        if (LOG.isWarnEnabled()) {
            LOG.warn(ResManager.loadKDString("忽略的节点为：{}","MidTableGenerate_7","hrmp-hric-business"), metaInfoContext.getIgnoreNodeSet());
        }
    }

    /**
     * Logs the label, runs the step, then logs the elapsed milliseconds; an exception from the
     * step propagates and the completion line is not logged.
     */
    private void printTimeCostLog(String logInfo, Consumer<String> consumer) {
        LOG.info(logInfo);
        long start = System.currentTimeMillis();
        consumer.accept(null);
        if (LOG.isInfoEnabled()) {
            LOG.info(ResManager.loadKDString("{}完成，用时: {}ms","MidTableGenerate_8","hrmp-hric-business"), logInfo, System.currentTimeMillis() - start);
        }
    }

    /**
     * 初始业务数据
     */
    private void initDesignerMeta() {
        this.bizObjectMetaMap = new BizDesignerMetaGenerator(bizObjectNumber).generateAllMap();
        // The copy is made at the top level only, so nested maps such as "formmeta" are shared
        // with midOldMeta. getRemoveNodeList reads midOldMeta before any handler runs, which keeps
        // that read unaffected by later in-place edits.
        this.midOldMeta = this.getOrGenerateOldMeta(this.midNumber);
        // 浅拷贝
        this.midNewMeta = new LinkedHashMap<>(this.midOldMeta);
    }

    /**
     * 将新的元数据信息导入到midNewMeta
     * <p>
     * 1.创建设计期对象和关联基础资料对象信息
     * 2.初始化包名,表名等信息
     */
    private void modifyNewMidMeta() {
        // 创建上下文
        this.metaInfoContext = new MetaInfoContext(this.bizObjectMetaMap, this.midNewMeta, this.midFieldMap);
        // 初始化关联基础资料信息
        this.initRelationMetaInfo(metaInfoContext);
        // 输出midFieldMap
        if (LOG.isInfoEnabled()) {
            // The new context holds midNewMeta itself, so the handlers below edit the map that
            // doSaveMetadata later saves.
            LOG.info(ResManager.loadKDString("缓存表字段:\n{}","MidTableGenerate_9","hrmp-hric-business"), midFieldMap);
        }
        // 添加缓存表元数据
        List<NodeHandle> handleList = Arrays.asList(
                new EntityMetaNodeHandle(metaInfoContext),
                new EntityTreeNodeHandle(metaInfoContext),
                new FormMetaNodeHandle(metaInfoContext),
                new UiNodeHandle(metaInfoContext),
                new ListMetaNodeHandle(metaInfoContext)
        );
        // 先删除，后添加
        handleList.forEach(it -> it.removeNode(removeNodeList));
        // All handlers have finished removing before any handler adds, and each handler adds its
        // nodes before its other info, in list order.
        handleList.forEach(it -> {
            it.addNode(addNodeList);
            it.addOtherInfo();
        });
        // 处理节点id未保持一致的id
        new NodeRepeatHandle(metaInfoContext).handle();
        // Runs after duplicate node ids are reconciled, so it sees the final node set.
        new MysqlRowSizeLimitHandle(metaInfoContext).handle();
        // 处理应用信息
        new IsvInfoHandle().handle(metaInfoContext);
    }

    /**
     * A field is skipped when the map already holds an entry under its alias. Otherwise, if the
     * field names a related base data object, that object's designer metadata is generated and
     * stored under the base data number. Two fields naming the same object both generate it, and
     * the later result replaces the earlier one.
     */
    private void initRelationMetaInfo(MetaInfoContext metaInfoContext) {
        for (Map.Entry<String, MidField> entry : this.midFieldMap.entrySet()) {
            Map<String, BizObjectMetaItemInfo> relationMetaInfoMap = metaInfoContext.getRelationMetaInfoMap();
            if (relationMetaInfoMap.containsKey(entry.getKey())) {
                continue;
            }
            String relationBasedataNumber = entry.getValue().getRelationBasedataNumber();
            if (HRStringUtils.isNotEmpty(relationBasedataNumber)) {
                relationMetaInfoMap.put(relationBasedataNumber, new BizObjectMetaItemInfo(new BizDesignerMetaGenerator(relationBasedataNumber).generate()));
            }
        }
    }

    /**
     * (缓存表)分组设置
     */
    private void doSaveUnit() {
        // No unit is saved when existMeta is true.
        if (existMeta) {
            return;
        }
        // The form id and app id are read from the metadata that the handlers have just built.
        String formId=(String) midNewMeta.get("id");
        String bizUnitId="23X1H9WQ7S6U";
        String bizAppId=(String) midNewMeta.get("bizappid");
        iInitMetadataEntityService.saveAppUnit(formId,bizUnitId,bizAppId);
    }

    /**
     * 保存(新建)数据
     */
    private void doSaveMetadata() {
        // A result without a "success" key counts as a failure.
        Map<String,Object> result=iInitMetadataEntityService.save(this.midNewMeta);
        boolean isSuccess=(boolean)result.getOrDefault("success",false);
        if (!isSuccess) {
            List<ErrorInfo> errorList = (List<ErrorInfo>)result.get("errors");
            String errorMsg=null;
            // Errors are sent as JSON when possible. If serialization fails, the list's toString
            // is used, or an empty message if there is no list. The thrown exception aborts the
            // remaining steps.
            try {
                errorMsg=HRJSONUtils.toString(errorList);
            } catch (IOException e) {
                errorMsg= errorList ==null?"": errorList.toString();
            }
            throw new KDBizException(errorMsg);
        }
        // 清理本地元模型缓存
        EntityMetadataCache.removeDataEntityTypeLocalCache(this.midNumber);
    }

    private void compareMidMeta() {
        this.addNodeList = getAddNodeList();
        this.removeNodeList = getRemoveNodeList();
    }

    /**
     * 待移除节点: 父节点下没有继承节点的节点
     */
    private List<String> getRemoveNodeList() {
        Map<String, Map<String, Object>> removeFieldMap = new LinkedHashMap<>();
        // A null old model, a missing "formmeta" or a missing "Items" all give an empty list, so
        // nothing is removed.
        List<Map<String, Object>> mapList = Optional.ofNullable(this.midOldMeta).map(it -> (Map<String, Object>) it.get("formmeta")).map(it -> (List<Map<String, Object>>) it.get("Items")).orElseGet(() -> Lists.newArrayList());
        Set<String> pidSet = new HashSet<>();
        // Collects the parents of every inherited item.
        for (Map<String, Object> it : mapList) {
            String pid = (String) it.get("ParentId");
            boolean enableProp = (boolean) it.getOrDefault("Inherit", false);
            if (enableProp) {
                pidSet.add(pid);
            }
        }
        // Example: A(ParentId p1, Inherit true), B(p1, false) and C(p2, false) give pidSet {p1},
        // so only C is removed. An item without Key is stored under "", and a repeated key keeps
        // its first position.
        for (Map<String, Object> it : mapList) {
            Object key = it.getOrDefault("Key", "");
            // 组件的pid
            String pid = (String) it.get("ParentId");
            if (!pidSet.contains(pid)) {
                removeFieldMap.put((String) key, it);
            }
        }
        return new ArrayList<>(removeFieldMap.keySet());
    }

    /**
     * 待添加节点: 缓存表字段别名
     */
    private List<String> getAddNodeList() {
        // The list keeps midFieldMap order: template row order, with each derived "a" alias right
        // after its source field.
        return new ArrayList(this.midFieldMap.keySet());
    }

    /**
     * All three checks run, so every applicable message is collected, not just the first.
     */
    private boolean doCheck() {
        if(HRStringUtils.isEmpty(this.midNumber)){
            errorMsgList.add(ResManager.loadKDString("缓存表编码为空","MidTableGenerate_10","hrmp-hric-business"));
        }
        if(this.bizObject==null){
            errorMsgList.add(ResManager.loadKDString("业务对象为空","MidTableGenerate_11","hrmp-hric-business"));
        }
        if(this.midFieldMap.isEmpty()){
            errorMsgList.add(ResManager.loadKDString("没有可引入的属性","MidTableGenerate_12","hrmp-hric-business"));
        }
        return errorMsgList.size()>0;
    }

    /**
     * 根据中间表名获取元数据或者生成元数据
     */
    private Map<String, Object> getOrGenerateOldMeta(String number) {
        Map<String, Object> designerMetadata = null;
        // Loads the existing designer model if the number is already registered; otherwise a blank
        // BaseFormModel is created with this number as its id.
        if (MetadataDao.checkNumber(number)) {
            designerMetadata = MetadataUtils.getDesignerMetadata(number);
        } else {
            designerMetadata = this.getDesignerMetadataFromParent(number);
        }
        return designerMetadata;
    }

    private Map<String, Object> getDesignerMetadataFromParent(String midnumber) {
        Map<String, Object> param = new HashMap<>();
        param.put("bizunitid", "23X1H9WQ7S6U");
        param.put("parentId", "20RI2G3NWYT3");
        param.put("bizappid", "22/9TRQ536NA");
        param.put("modelType", "BaseFormModel");
        param.put("id", midnumber);
        param.put("name", getMidTableName());
        return MetadataUtils.createBlankModel(param);
    }

    /**
     * 中间表名称为（业务对象名称 + 缓存表标识）
     */
    private String getMidTableName() {
        // Appends the midNumber directly to the localized name with no separator, e.g. "Orders"
        // and "mid01" give "Ordersmid01".
        return new StringBuilder(this.bizObject.getLocaleString("name").getLocaleValue()).append(this.midNumber).toString();
    }

    /**
     * 获取缓存表字段
     * 1:n 字段无法在主体实体上进行设置
     */
    private LinkedHashMap<String, MidField> getMidFieldMap() {
        LinkedHashMap<String, MidField> midField = new LinkedHashMap<>();
        DynamicObjectCollection dynamicObjectCollection = this.importTemplateDy.getDynamicObjectCollection(TREEENTRYENTITY);
        // Maps each row id to the entitynumber of its top-level ancestor; getProperty uses this to
        // search only that entity type.
        Map<Long, String> entityMap=getEntityMap(dynamicObjectCollection);
        for (int row = 0; row < dynamicObjectCollection.size(); row++) {
            DynamicObject rowDy = dynamicObjectCollection.get(row);
            boolean isImport = rowDy.getBoolean(FIELD_ISIMPORT);
            // 获取引入字段
            if (isImport) {
                String entityNumber = rowDy.getString("entitynumber");
                // The entitynumber column is passed as the key of the field to look up.
                DynamicProperty property = this.getProperty(entityNumber,entityMap.get(rowDy.getLong("id")));
                // Rows with an empty or "id" entitynumber, with no matching property, or whose
                // property is an entry or join property are left out.
                if (checkIgnoreEntityNumber(entityNumber) || !accessProp(property)) {
                    continue;
                }
                MidField midFieldTemp = new MidField(rowDy, property,entityMap.get(Long.valueOf(rowDy.getLong("id"))));
                // A repeated numberalias replaces the earlier field but keeps its original
                // position in the map.
                midField.put(rowDy.getString("numberalias"), midFieldTemp);
                // 关联基础资料
                boolean relationOtherBasedataProp = Objects.nonNull(midFieldTemp.getRelationBasedataNumber())&&"number".equals(midFieldTemp.getNumberProp());
                if (relationOtherBasedataProp) {
                    String key = midFieldTemp.getNumber();
                    String alias = midFieldTemp.getNumberAlias()+"a";
                    MidField midFieldTempName = new MidField(rowDy, property,entityMap.get(Long.valueOf(rowDy.getLong("id"))), alias, key, "name");
                    midField.put(alias, midFieldTempName);
                }
            }
        }
        this.dealDateRangeCase(midField);
        return midField;
    }

    /**
     * 日期范围字段只保留开始字段，移除结束字段
     * @param midFieldMap 缓存表字段
     */
    private void dealDateRangeCase(LinkedHashMap<String, MidField> midFieldMap){
        Set<String> needRemoveKeySet = Sets.newHashSet();
        // Each field's property is looked up again in its own entity by its number.
        for (Map.Entry<String, MidField> fieldEntry : midFieldMap.entrySet()) {
            MidField midField = fieldEntry.getValue();
            DynamicProperty dynamicProperty = MetadataUtils.getDynamicProperty(midField.getOwnEntityNumber(),
                    midField.getNumber());
            if(dynamicProperty instanceof DateTimeProp){
                DateTimeProp dateTimeProp = (DateTimeProp) dynamicProperty;
                // A date-time property that is not the start of a range but names a related range
                // is the end half, so its alias is marked for removal; the TimeProp check below
                // applies the same rule to time ranges.
                if(!dateTimeProp.isStartDateTimeRange() && HRStringUtils.isNotEmpty(dateTimeProp.getRelateDateTimeRange())){
                    needRemoveKeySet.add(fieldEntry.getKey());
                }
            }

            if(dynamicProperty instanceof TimeProp){
                TimeProp timeProp = (TimeProp)dynamicProperty;
                if(!timeProp.isStartTimeRange() && HRStringUtils.isNotEmpty(timeProp.getRelateTimeRange())){
                    needRemoveKeySet.add(fieldEntry.getKey());
                }
            }

        }
        // Removal happens after the loop, because removing while iterating the entry set would
        // throw ConcurrentModificationException.
        needRemoveKeySet.forEach(alias->{
            MidField field = midFieldMap.remove(alias);
        });
    }

    private boolean checkIgnoreEntityNumber(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            return true;
        }
        // A row is also ignored when its entitynumber is exactly "id".
        return HRStringUtils.equals(entityNumber,"id");
    }

    /**
     * 单据体节点编码:实体编码映射
     * @param dynamicObjectCollection 树形分录
     * @return 节点id:实体编码
     */
    private Map<Long, String> getEntityMap(DynamicObjectCollection dynamicObjectCollection) {
        Map<Long, String> idEntityNumberMap = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
        // The collector has no merge function, so two top-level rows with the same id throw
        // IllegalStateException.
        Map<Long, String> pidMap = dynamicObjectCollection.stream()
                .filter(dy -> dy.getLong("pid") == 0)
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("entitynumber")));
        // Duplicate ids keep the first row's pid.
        Map<Long, Long> idPidMap =dynamicObjectCollection.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("pid"),(x1, x2)->x1));
        // Example: rows 1 (pid 0, "e1"), 2 (pid 1) and 3 (pid 2) map rows 2 and 3 to "e1". Row 1
        // maps to pidMap.get(0), which is null unless some top-level row has id 0.
        for (int row = 0; row < dynamicObjectCollection.size(); row++) {
            DynamicObject rowDy = dynamicObjectCollection.get(row);
            idEntityNumberMap.put(rowDy.getLong("id"),findEntityNumber(rowDy.getLong("pid"),idPidMap,pidMap));
        }
        return idEntityNumberMap;
    }

    private String findEntityNumber(long pid, Map<Long, Long> entityMap, Map<Long, String> pidMap) {
        // Climbs while the current pid has a known, non-zero parent; then returns the entitynumber
        // recorded for the current pid, or null if it is not a top-level row.
        if (entityMap.get(pid) != null && entityMap.get(pid) != 0){
            // 递归
            return findEntityNumber(entityMap.get(pid),entityMap,pidMap);
        }else {
            return pidMap.get(pid);
        }
    }

    /**
     * A null property, meaning the lookup found nothing, is rejected in the same way as a
     * forbidden type.
     */
    private boolean accessProp(DynamicProperty prop) {
        if (prop == null) {
            return false;
        }
        return !checkNotAccessProp(prop);
    }

    private boolean checkNotAccessProp(DynamicProperty prop) {
        // isInstance also matches subclasses of the listed types.
        return getNotAccessProps().stream().anyMatch(it -> it.isInstance(prop));
    }

    /**
     * 以下的属性不能访问
     * 1.明细 EntryProp
     * 2.分录JoinProperty
     */
    private List<Class> getNotAccessProps() {
        // A new list is built on every call.
        return Arrays.asList(EntryProp.class,JoinProperty.class);
    }

    /**
     * 根据字段标识，实体编码，获取对应的属性
     *
     * @param entityNumber    实体表单标识，字段标识
     * @param ownEntityNumber 根据节点获取表单标识
     * @return 找到的属性，未找到返回null
     */
    private DynamicProperty getProperty(String entityNumber,  String ownEntityNumber) {
        // Only entity types whose name equals ownEntityNumber are searched, and the first non-null
        // match is returned.
        for (MainEntityType entityType : this.entityTypeList) {
            if (!HRStringUtils.equals(entityType.getName(), ownEntityNumber)) {
                continue;
            }
            DynamicProperty property = this.findProperty(entityNumber, entityType);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    private DynamicProperty findProperty(String entityNumber, MainEntityType entityType) {
        // Searches the main entity and all of its sub-entities by key, and returns the first hit
        // in the order getAllEntities iterates them.
        for (Map.Entry<String, EntityType> subEntityTypeEntry : entityType.getAllEntities().entrySet()) {
            DynamicProperty property = subEntityTypeEntry.getValue().getProperty(entityNumber);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so callers see only the messages written by doCheck.
     */
    public List<String> getErrorMsgList() {
        return errorMsgList;
    }
}
