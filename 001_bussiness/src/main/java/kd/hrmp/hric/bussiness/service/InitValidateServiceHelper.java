/*
 * Validates a batch of staging (mid-table) rows for one initialization task against a business
 * entity and its init template, and writes a status and an error text back to each row. The
 * constructor reads the metadata of the mid table and the business entity. It parses the template
 * into required, enum, base-data, existence and uniqueness rules, and runs the duplicate queries
 * once per unique field key. handleData then loads the referenced base data into a shared cache,
 * checks the required, enum and existence rules (resetting each row's status and message), appends
 * uniqueness errors and saves the rows. executeExecTask builds one instance per task and hands it
 * to a thread for each sub-task, so after construction the rule maps are only read, and only the
 * base-data cache is written during validation.
 */
package kd.hrmp.hric.bussiness.service;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;
import kd.hrmp.hric.bussiness.service.task.handle.InitValidateThread;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.exception.HricDifBizException;
import kd.hrmp.hric.common.util.ControlUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.HricObjectUtils;

/**
 * @Description 初始化校验服务
 */
public class InitValidateServiceHelper {

    /**
     * 日志
     */
    private static Log LOG = LogFactory.getLog(InitValidateServiceHelper.class);


    /**
     * 业务实体
     */
    private String entityCode;

    /**
     * 中间表编码
     */
    private String midTableNumber;

    /**
     * 任务ID
     */
    private Long taskID;


    /**
     * 中间表字段Map
     */
    private Map<String, IDataEntityProperty> midTableFieldMap = Maps.newHashMap();

    /**
     * 中间表日期字段集合
     */
    private Set<String> dateFieldSet = Sets.newHashSetWithExpectedSize(16);



    /**
     * 字段信息
     */
    private Map<String, IDataEntityProperty> fieldMap = Maps.newHashMap();

    /**
     * 枚举字段选项值集合
     */
    private Map<String, Set<String>> comboFieldMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 必录字段的alias，及entityname
     */
    private Map<String, String> mustinputFieldMap = Maps.newHashMap();

    /**
     * 性质字段为基础资料
     * 基础资料的alias及 是否需要初始化验证存在性
     */
    private Map<String, Boolean> existFieldMap = Maps.newHashMap();

    /**
     * 性质字段为基础资料
     * 基础资料的alias及 导入属性
     */
    private Map<String, String> bdFieldMap = Maps.newHashMap();


    /**
     * 组合唯一字段集合
     */
    private Set<String> combinedUniqueFieldSet = Sets.newHashSetWithExpectedSize(16);
    /**
     * 分录唯一字段集合
     */
    private Set<String> entryUniqueFieldSet = Sets.newHashSetWithExpectedSize(16);
    /**
     * 重复Id的map
     */
    private Map<String, Set<Long>> repeatIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 基础资料map
     * 基础资料id:基础资料map
     * 基础资料map： 导入属性:基础资料数据
     */
    private Map<String, Map<Object, DynamicObject>> baseDataMap = Maps.newConcurrentMap();

    /**
     * Child field names left out when entry fields are flattened into fieldMap in buildFieldMap,
     * so an entry's own id and seq never replace same-named header fields.
     */
    private List<String> ENTRY_FILTER_FIELD = Lists.newArrayList("id", "seq");



    /**
     * All metadata lookups, template parsing and duplicate queries run here through init, which is
     * why executeExecTask builds a single instance per task and reuses it for every batch; taskID
     * scopes the duplicate queries to this task's rows.
     */
    public InitValidateServiceHelper(Long taskID, String entityCode, String midTableNumber) {
        this.taskID = taskID;
        this.entityCode = entityCode;
        this.midTableNumber = midTableNumber;
        init();
    }

   /**
    * Order matters: midTableFieldMap must exist before buildComboFieldMap and initUniqueVerify
    * read it, and initTemplateConfig must fill combinedUniqueFieldSet and entryUniqueFieldSet
    * before initUniqueVerify turns them into repeated-id sets; fieldMap is used later by
    * loadBaseData and validateExists.
    */
   private final void init() {

       //构造中间表字段Map  和 日期类型字段集合
       buildMidTableFieldMap();
       //构建字段信息Map
       buildFieldMap();

       buildComboFieldMap();
       //解析模板配置、构造校验信息
        initTemplateConfig();
        //根据唯一性配置 初始化唯一性校验
        initUniqueVerify();
    }

    /**
     * Records the allowed option values of each combo property on the mid table, keyed by field
     * name; validateComboField later rejects any non-empty row value outside this set.
     */
    private void buildComboFieldMap() {
        for (Map.Entry<String, IDataEntityProperty> midTableFieldEntry : midTableFieldMap.entrySet()) {
            if (midTableFieldEntry.getValue() instanceof ComboProp) {
                comboFieldMap.put(midTableFieldEntry.getKey(), ControlUtils.getComboValueSet(midTableFieldEntry.getValue()));
            }
        }
    }

    /**
     * The template is found by mid-table number; the business entity used for base-data lookups
     * comes from its entityobjscope, while uniquestring holds the comma-separated unique field
     * names.
     */
    private void initTemplateConfig() {
        DynamicObject templateDyn = InitTemplateServiceHelper.getInitTemplateByMidNumber(midTableNumber);

        String entityNumber = templateDyn.getDynamicObject("entityobjscope").getString("number");
        LOG.info(ResManager.loadKDString("初始化校验：解析模板配置,模板编码为{0}", "InitValidateServiceHelper_7", "hrmp-hric-business",
                templateDyn.getString("number"), midTableNumber, taskID));

        String uniqueString = templateDyn.getString("uniquestring");
        DynamicObjectCollection templateEntryCol = templateDyn.getDynamicObjectCollection("treeentryentity");
        // 构造必录、存在性、唯一性、基础资料
        buildFieldConfigMap(templateEntryCol, entityNumber);
        // 构造临时唯一性校验字段
        buildTmpValidateField(uniqueString);
        //查询实体直接使用配置的唯一性字段，否则根据模板构造唯一性校验字段
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // For a query entity the configured unique string becomes one combination key after its
        // first and last characters are dropped, e.g. ",a,b," becomes "a,b"; other entities derive
        // the combination from the grouping of the template tree.
        if (mainEntityType instanceof QueryEntityType) {
            combinedUniqueFieldSet.add(uniqueString.substring(1, uniqueString.length() - 1));
        } else {
            buildUniqueFieldsByTpl(uniqueString, templateEntryCol);
        }
    }

    /**
     * 从分录唯一性字段中去掉模板唯一性配置中的字段，剩余字段在唯一性查询时加入非空过滤
     * @param uniqueString
     */
    private void buildTmpValidateField(String uniqueString) {
        // Afterwards entryUniqueFieldSet keeps only the fields flagged isvalidateunique on their
        // own template row but absent from the template's unique string; initUniqueVerify passes a
        // not-empty condition to the duplicate query only for those fields.
        List<String> uniqueFields = Arrays.stream(uniqueString.split(",")).
                filter(field -> HRStringUtils.isNotEmpty(field)).collect(Collectors.toList());
        for (String field : uniqueFields) {
            entryUniqueFieldSet.remove(field);
        }

    }

    /**
     * 初始化唯一性校验
     */
    private void initUniqueVerify () {
        // Each key of combinedUniqueFieldSet is a comma-joined list of mid-table field names,
        // either one field or a whole combination; every name must be a mid-table property, since
        // its alias is read directly. The ids found for a key are stored under that exact string,
        // which validateUnique uses for lookup.
        combinedUniqueFieldSet.stream().forEach(uniqueFields -> {
            Set<Long> repeatIdSet = Sets.newHashSetWithExpectedSize(16);
            String[] uniqueFieldArray = uniqueFields.split(",");
            // Database column names for the query, in the same order as the field names in the
            // key.
            String uniqueFieldInDB = Arrays.stream(uniqueFieldArray).
                    map(field -> midTableFieldMap.get(field).getAlias()).collect(Collectors.joining(","));

            //多语言文本类型字段的数据库字段
            Set<String> mulLangFieldInDBSet = Arrays.stream(uniqueFieldArray)
                    .filter(midTableField -> midTableFieldMap.get(midTableField) instanceof MuliLangTextProp)
                    .map(midTableField -> midTableFieldMap.get(midTableField).getAlias())
                    .collect(Collectors.toSet());
            // Only fields still in entryUniqueFieldSet get a not-empty condition; for a single
            // field flagged unique outside the template's unique string this array holds that
            // field.
            String[] tmpUniques = Arrays.stream(uniqueFieldArray).
                    filter(it -> entryUniqueFieldSet.contains(it)).collect(Collectors.toSet()).toArray(new String[0]);
            // The returned ids are the rows of this task that share a value combination with
            // another row, so a row can be flagged under several keys.
            repeatIdSet.addAll(InitMidTableServiceHelper.queryUniqueFieldGroup(mulLangFieldInDBSet, uniqueFields, uniqueFieldInDB, midTableNumber, taskID,
                    getUniqueFieldNotEmptyQFilter(tmpUniques), dateFieldSet));

            repeatIdMap.put(uniqueFields,repeatIdSet);
        });
    }

    /**
     * 获取组合字段非空的过滤条件
     * @param uniqueFieldArray
     */
    private QFilter getUniqueFieldNotEmptyQFilter(String[] uniqueFieldArray) {
        // ANDs one not-empty condition per field onto the first one; an empty array returns null,
        // meaning no extra condition for that key.
        QFilter qFilter = null;
        for (String uniqueField : uniqueFieldArray) {
            IDataEntityProperty prop = midTableFieldMap.get(uniqueField);
            if (qFilter == null) {
               qFilter = getNotEmptyFilter(uniqueField, prop);
            } else {
                qFilter.and(getNotEmptyFilter(uniqueField, prop));
            }
        }
        return qFilter;
    }

    /**
     * Text-like and combo fields must be neither null nor the empty string; every other property
     * type only needs a non-null value.
     */
    private QFilter getNotEmptyFilter(String uniqueField, IDataEntityProperty prop) {
        QFilter qFilter;
        if ( prop instanceof TextProp || prop instanceof LargeTextProp || prop instanceof VarcharProp ||
                prop instanceof MuliLangTextProp || prop instanceof ComboProp) {
            qFilter = QFilter.notEqualsContainsEmpty(uniqueField, null);
            qFilter.and(new QFilter(uniqueField, "!=",""));
        } else {
            qFilter = QFilter.isNotNull(uniqueField);
        }

        return qFilter;
    }


    /**
     * 处理初始化校验
     * @param dys
     */
    public void handleData(Long execTaskId, DynamicObject[] dys) {

        // The steps run in a fixed order: the cache must be loaded before validateExists reads it,
        // and validateBDExists must run before validateUnique because it overwrites initstatus and
        // initerrormsg, while validateUnique appends to them.
        long beginTime = System.currentTimeMillis();

        LOG.info(ResManager.loadKDString("初始化校验：开始加载基础资料", "InitValidateServiceHelper_3", "hrmp-hric-business"));
        LOG.info("InitValidate: bdFieldMap key-value： {}", bdFieldMap);
        // 待校验数据中的基础资料数据 加载到缓存中
        loadBaseData(dys);

        LOG.info(ResManager.loadKDString("初始化校验：开始校验必填和存在性必录字段，必录字段:{0}", "InitValidateServiceHelper_4", "hrmp-hric-business",
                 mustinputFieldMap.keySet().toString()));
        LOG.info("InitValidate: existFieldMap key-value： {}", existFieldMap);
        LOG.info("InitValidate: mustInputFieldMap key-value： {}", mustinputFieldMap);
        // 必录存在性校验
        validateBDExists(dys);
        LOG.info(ResManager.loadKDString("初始化校验：开始校验组合唯一性和对单个字段的唯一性", "InitValidateServiceHelper_5", "hrmp-hric-business"));
        // 唯一性校验
        validateUnique(dys);

        LOG.info(ResManager.loadKDString("初始化校验：校验唯一性结束，校验信息落库", "InitValidateServiceHelper_8", "hrmp-hric-business"));
        HRBaseServiceHelper saveHelper = new HRBaseServiceHelper(midTableNumber);

        // Persists the rows, including the status and message set above, through the mid table's
        // entity.
        saveHelper.save(dys);

        LOG.info(ResManager.loadKDString("初始化校验：初始化校验线程（事务Id{0}）结束,完成该批次初始化校验,耗时{1}毫秒",
                "InitValidateServiceHelper_6", "hrmp-hric-business",
                execTaskId, System.currentTimeMillis() - beginTime));
    }

    /**
     * Walks the template rows once and fills the rule maps; only imported rows that are not
     * table-head rows count, and each rule is keyed by the row's numberalias, the field name read
     * from the mid-table rows.
     */
    private void buildFieldConfigMap(DynamicObjectCollection templateEntryCol, String entityNumber) {
        for(DynamicObject entryDyn : templateEntryCol) {
            //标题行或者 非导入项不需要构建
            if (!entryDyn.getBoolean("isimport") || entryDyn.getBoolean("istablehead")) {
                continue;
            }
            //必录字段：记录别名及字段显示名
            if (entryDyn.getBoolean("ismustinput")) {
                // The message label starts with the row's entityname; for base data a suffix
                // naming the matched property is added, giving a label like "label.property".
                String fieldName = entryDyn.getString("entityname");
                if(entryDyn.getBoolean("isbasedata")) {
                    String entryEntityNumber = entryDyn.getString("entitynumber");
                    //获取有引用关系的基础资料
                    BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(getRelBaseDataNumber(entityNumber, entryEntityNumber));
                    //基础资料里没有name number 字段，取其编码属性或名称属性对应的名称
                    if (!HricDynamicObjectUtils.entityContainsNumberAndName(dataEntityType)) {
                        String nameProp = null;
                        String importProp = dataEntityType.getNumberProperty();
                        if(HRStringUtils.isEmpty(importProp)) {
                            importProp = dataEntityType.getNameProperty();
                        }
                        if (HRStringUtils.isNotEmpty(importProp)) {
                            nameProp = dataEntityType.getProperty(importProp).getDisplayName().getLocaleValue();
                        }

                        fieldName +=  "." + nameProp;

                    }  else {
                        // Otherwise the suffix is the display label of the row's importprop
                        // option, read from the combo metadata of the tree entry of
                        // hric_initinducttp.
                        DynamicObjectType type = new HRBaseServiceHelper("hric_initinducttp").
                                generateEmptyDynamicObject().getDynamicObjectType();
                        fieldName += "." + ((ComboProp)((TreeEntryProp) type.getProperty("treeentryentity")).
                                getDynamicCollectionItemPropertyType().getProperty("importprop")).
                                getItemByName(entryDyn.getString("importprop"));
                    }
                }

                mustinputFieldMap.put(entryDyn.getString("numberalias"), fieldName);
            }

            //基础资料
            if(entryDyn.getBoolean("isbasedata")) {
                // bdFieldMap keeps which base-data property a row value is matched on; for
                // entities without number and name, their number property or, failing that, their
                // name property replaces the template's importprop.
                String importProp = entryDyn.getString("importprop");
                String fieldName = entryDyn.getString("numberalias");

                String entryEntityNumber = entryDyn.getString("entitynumber");
                 //获取有引用关系的基础资料
                BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(getRelBaseDataNumber(entityNumber, entryEntityNumber));
                //基础资料里没有name number 字段，取其编码属性或名称属性作为导入属性
                if (!HricDynamicObjectUtils.entityContainsNumberAndName(dataEntityType)) {
                    importProp = dataEntityType.getNumberProperty();
                    if(HRStringUtils.isEmpty(importProp)) {
                        importProp = dataEntityType.getNameProperty();
                    }
                }
                bdFieldMap.put(fieldName, importProp);
                //需要校验存在性的基础资料字段
                if (entryDyn.getBoolean("isvalidateexist")) {
                    existFieldMap.put(fieldName, entryDyn.getBoolean("isvalidateexist"));
                }
            }
            //构造分录唯一性字段
            if (entryDyn.getBoolean("isvalidateunique")) {
                String fieldName = entryDyn.getString("numberalias");
                combinedUniqueFieldSet.add(fieldName);
                entryUniqueFieldSet.add(fieldName);
            }

        }
    }

    /**
     * 从实体元数据中获取 计算字段对应的关联基础资料实体
     * @param entityNumber 业务实体
     * @param entryEntityNumber 配置中基础资料计算字段的字段名称
     */
    private String getRelBaseDataNumber(String entityNumber, String entryEntityNumber) {
        // For a query entity the main entity and then each join entity are searched in order,
        // stopping at the first one that yields a match; a base-data entity is searched directly;
        // any other entity type leaves the list empty and ends in the exception below.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<IDataEntityProperty> baseDataProFieldList = Lists.newArrayList();
        if (dataEntityType instanceof QueryEntityType) {
            List<JoinEntity> joinEntitys = ((QueryEntityType) dataEntityType).getJoinEntitys();
            List<String> entityNameList = Lists.newArrayList(((QueryEntityType) dataEntityType).getEntityName());
            joinEntitys.forEach(entity -> {
                entityNameList.add(entity.getEntityName());
            });

            //获取实体或JOIN实体中 基础资料字段对应的基础资料
            for (String entityName : entityNameList) {
                if(CollectionUtils.isEmpty(baseDataProFieldList)) {
                    getBaseDataNumber(entityName, entryEntityNumber,baseDataProFieldList);
                }
            }
        } else
        if (dataEntityType instanceof BasedataEntityType) {
            getBaseDataNumber(entityNumber, entryEntityNumber, baseDataProFieldList);
        }

        // A property that cannot be found is reported as a renamed field, naming the entity and
        // the field.
        if(CollectionUtils.isEmpty(baseDataProFieldList)){
            throw new HricDifBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("当前基础资料实体：%1$s 中，字段%2$s已更名，请前往\"初始化引入模板\"菜单中重新生成缓存表后重试。",
                            "InitValidateServiceHelper_15", "hrmp-hric-business"),
                    entityNumber, entryEntityNumber));
        }


        // If several properties matched, the first one decides the base-data entity.
        return HricDynamicObjectUtils.getRelationBasedataNumberByProperty(baseDataProFieldList.get(0));
    }

    private void getBaseDataNumber(String entityNumber, String entryEntityNumber,
                                   List<IDataEntityProperty> baseDataProFieldList) {
        // Collects every property named entryEntityNumber, both at the entity's top level and
        // inside each entry's item type, appending to the caller's list; the entity is cast to a
        // base-data type, so it has to be one.
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        properties.stream().forEach(pro -> {
            if (pro instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) pro).getDynamicCollectionItemPropertyType().getProperties();
                baseDataProFieldList.addAll(entryProperties.stream()
                        .filter(entryPro -> HRStringUtils.equals(entryPro.getName(), entryEntityNumber))
                        .collect(Collectors.toList()));
            } else {
                if (HRStringUtils.equals(pro.getName(), entryEntityNumber)) {
                    baseDataProFieldList.add(pro);
                }
            }
        });
    }

    /**
     *  根据模版构造唯一性校验字段
     * @param uniqueString 模版中配置字段
     */
    private void buildUniqueFieldsByTpl(String uniqueString, DynamicObjectCollection templateEntryCol) {
        // The template tree is split into groups at each table-head row: the first head row opens
        // the head group, and each later head row opens an entry group seeded with the head
        // group's fields. Unique fields on following rows go to the head group until an entry
        // group exists, then to the latest entry group.
        List<List<String>> uniqueFieldList = Lists.newArrayListWithCapacity(16);

        //唯一性校验字段只校验模版中配置的字段
        List<String> uniqueFields = Arrays.stream(uniqueString.split(",")).
                filter(field -> HRStringUtils.isNotEmpty(field)).collect(Collectors.toList());

        //标题行 字段集合
        List<String> headFieldList = null;
        //分录字段集合
        List<String> entryFieldList = null;

        if (templateEntryCol == null) {
            return;
        }
        for(DynamicObject entryDyn : templateEntryCol) {
            // Null rows and rows whose entitynumber equals the business entity code are skipped.
            if (entryDyn == null || HRStringUtils.equals(entryDyn.getString("entitynumber"), entityCode)) {
                continue;
            }

            if (entryDyn.getBoolean("istablehead")) {
                if (headFieldList == null) {
                    headFieldList = new ArrayList<>();
                    uniqueFieldList.add(headFieldList);
                } else {
                    //上一个分录字段集合如果是空列表则去掉
                    if (!(entryFieldList != null && entryFieldList.size() > 0)) {
                        uniqueFieldList.remove(entryFieldList);
                    }

                    entryFieldList = new ArrayList<>();
                    entryFieldList.addAll(headFieldList);
                    uniqueFieldList.add(entryFieldList);
                }
            }  else {
                //标题行已赋值， 非标题行， 字段是唯一性字段
                if (headFieldList != null && entryDyn != null &&
                        uniqueFields.contains(entryDyn.getString("numberalias")) && entryFieldList == null) {
                    headFieldList.add(entryDyn.getString("numberalias"));
                } else if(entryFieldList != null && entryDyn != null &&
                        uniqueFields.contains(entryDyn.getString("numberalias"))) {
                    entryFieldList.add(entryDyn.getString("numberalias"));
                }
            }
        }

        //选标题行字段加上分录字段作为唯一性字段进行校验， 如果没符合条件的字段选第一项 为唯一性字段
        if (uniqueFieldList.size() > 1) {
            List<String> finalHeadFields = headFieldList;
            List<List<String>> tmpList = uniqueFieldList.stream()
                    .filter(fields -> fields.size() > finalHeadFields.size()).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(tmpList)) {
                uniqueFieldList = uniqueFieldList.subList(0,1);
            } else {
                uniqueFieldList = tmpList;
            }
        }
        // The kept groups are merged into one set and joined with commas into a single combination
        // key; the order follows the HashSet, e.g. [[a,b]] gives "a,b" or "b,a", and the key is
        // then used exactly as produced.
        Set<String> fieldSet = new HashSet<>(templateEntryCol.size());
        uniqueFieldList.stream().forEach(it -> it.forEach(str -> fieldSet.add(str)));
        if (!fieldSet.isEmpty()) {
            combinedUniqueFieldSet.add(fieldSet.stream().collect(Collectors.joining(",")));
        }

    }

    /**
     * 构造字段信息Map
     */
    private void buildFieldMap() {
        // Maps property names to business-entity properties; when names repeat the later property
        // wins, and for a query entity the join entities' properties are merged in and override
        // same-named ones.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityCode);

        fieldMap = dataEntityType.getProperties().stream().collect(Collectors.toMap(IMetadata::getName,
                pro -> pro,
                (value1, value2) -> value2));
        if (dataEntityType instanceof QueryEntityType) {
            List<MainEntityType> allJoinEntityType = ((QueryEntityType) dataEntityType).getAllJoinEntityType();
            for (MainEntityType mainEntityType : allJoinEntityType) {
                fieldMap.putAll(mainEntityType.getProperties().stream().collect(Collectors.toMap(IMetadata::getName,
                        pro -> pro, (value1, value2) -> value2)));
            }
        }

        //分录字段摊平 方便校验存在性
        List<IDataEntityProperty> entryPropList = fieldMap.values().stream().
                filter(pro -> pro instanceof EntryProp)
                .collect(Collectors.toList());

        // Without entry properties there is nothing to flatten.
        if (CollectionUtils.isEmpty(entryPropList)) {
            return;
        }

        // Each entry's child properties, except id and seq, are copied up under their own names,
        // replacing any same-named field, and the entry property itself is removed; only one level
        // is flattened. The entries were gathered into a list first because this loop changes
        // fieldMap.
        entryPropList.forEach(entryProp -> {
            ((EntryProp)entryProp).getDynamicCollectionItemPropertyType().getProperties().stream()
                    .filter(pro -> !ENTRY_FILTER_FIELD.contains(pro.getName())).forEach(pro -> {
                        IDataEntityProperty property = fieldMap.put(pro.getName(), pro);
                    });
            fieldMap.remove(entryProp.getName());
        });

    }

    /**
     *构造中间表字段Map
     */
    private void buildMidTableFieldMap() {
        // Unlike buildFieldMap this collector has no merge function, so a repeated property name
        // raises an IllegalStateException; dateFieldSet holds the column aliases of Date-typed
        // properties because the duplicate query works on columns.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(midTableNumber);

        midTableFieldMap = dataEntityType.getProperties().stream().collect(Collectors.toMap(IMetadata::getName,
                pro -> pro));

        //日期类型字段的数据库字段集合，查询时需要针对日期类型做转换
         dateFieldSet = dataEntityType.getProperties().stream().
                 filter(it -> it.getPropertyType().getName().equals("java.util.Date"))
                 .map(it -> it.getAlias()).collect(Collectors.toSet());

    }

    /**
     * 加载基础资料
     * @param dys 中间表行数据
     */
    private void loadBaseData(DynamicObject[] dys) {

        // For each base-data field the distinct row values are collected and looked up once per
        // batch; the property type comes from fieldMap, so a numberalias that is not a base-data
        // property of the business entity is skipped. The hrpi_filter_field setting is read once
        // and defaults to an empty string when absent.
        Set<String> bdFieldSet = bdFieldMap.keySet();
        String json = Optional.ofNullable(BaseConfigServiceHelper.get("hrpi_filter_field"))
                .orElseGet(() -> "");

        bdFieldSet.forEach(fieldName -> {
           IDataEntityProperty prop = fieldMap.get(fieldName);
           HashSet<String> fieldValSet = new HashSet<>();
           if (prop instanceof BasedataProp) {
               Arrays.stream(dys).map(dyc -> dyc.getString(fieldName)).
                       forEach(fieldVal -> fieldValSet.add(fieldVal));
               String entityType = ((BasedataProp)fieldMap.get(fieldName)).getBaseEntityId();

               baseDataMapSetVal(fieldName, fieldValSet, entityType, json);
           } else if (prop instanceof MulBasedataProp) {
               // Multi-select values are comma-separated; each part is trimmed and empty parts are
               // dropped, e.g. "A, B,," yields A and B.
               Arrays.stream(dys).map(dyc -> dyc.getString(fieldName)).
                       forEach(fieldVal -> fieldValSet.addAll(new HashSet<>(
                               Lists.newArrayList(Splitter.on(",").trimResults().omitEmptyStrings().splitToList(fieldVal)))));

               String entityType = ((MulBasedataProp)fieldMap.get(fieldName)).getBaseEntityId();
               baseDataMapSetVal(fieldName, fieldValSet, entityType, json);
           }

       });

    }

    /**
     * The cache is keyed by base entity id and shared by every field, batch and thread using this
     * instance, hence the concurrent maps; records are keyed by the string value of the import
     * property, and the first record loaded for a value is kept.
     */
    private void baseDataMapSetVal(String fieldName, HashSet<String> fieldValSet, String entityType, String json) {
        String importProp = bdFieldMap.get(fieldName);
        baseDataMap.putIfAbsent(entityType, Maps.newConcurrentMap());

        Map<Object, DynamicObject> dycMap = baseDataMap.get(entityType);
        List<DynamicObject> dys = InitMidTableServiceHelper.loadBaseDataFromDBByImportProp(entityType, fieldValSet, fieldName, entityCode, "id,number,name", importProp, json);
        dys.stream().forEach(dyc -> {
            if (!dycMap.containsKey(dyc.getString(importProp))) {
                dycMap.put(dyc.getString(importProp), dyc);
            }
        });

    }



    /**
     * 校验唯一性
     * @param dys
     */
    private void validateUnique(DynamicObject[] dys) {
        // One buffer is reused and cleared after each row. A row fails a key when its primary key
        // is among the ids stored for that key; every key has an entry because initUniqueVerify
        // went through the same set.
        StringBuilder errMsgBuidler = new StringBuilder();
        Arrays.stream(dys).forEach(dyn -> {
            combinedUniqueFieldSet.stream().forEach(uniqueFields -> {
                Set<Long> combinedRepeatIdSet = repeatIdMap.get(uniqueFields);
                if (combinedRepeatIdSet.contains(dyn.getPkValue())) {
                    errMsgBuidler.append(getUniqueMsg(uniqueFields));
                }
            });

            // Messages are appended to the text left by validateBDExists, so a row can carry both
            // kinds of errors.
            if(errMsgBuidler.length() > 0) {
                HricDynamicObjectUtils.setBigText(dyn, "initerrormsg",
                        HricDynamicObjectUtils.getBigText(dyn, "initerrormsg") + errMsgBuidler);
                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
            }
            errMsgBuidler.setLength(0);

        });

    }


    /**
     * 必录、存在性校验
     *
     * @param dys
     */
    private void validateBDExists(DynamicObject[] dys) {

        //逐条校验必录字段、枚举字段值及基础资料存在性
        Arrays.stream(dys).forEach(dyn -> {
            // Each row gets a fresh buffer; an empty result marks the row successful and clears
            // its message, replacing whatever an earlier check left on it.
            StringBuilder errBuilder = new StringBuilder();
            validateMustInput(dyn, errBuilder);
            validateComboField(dyn, errBuilder);
            //存在性校验
            validateExists(dyn, errBuilder);
            if (HRStringUtils.isEmpty(errBuilder.toString())) {
                dyn.set("initstatus", OperateEnum.INITCHECK.getSuccessStatus());
                dyn.set("initerrormsg", "");
            }  else {
                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
                HricDynamicObjectUtils.setBigText(dyn, "initerrormsg", errBuilder.toString());
            }
        });

    }

    /**
     * Emptiness is judged on the raw value; the message uses the label built in
     * buildFieldConfigMap, and the caller sets the same error status again from the buffer.
     */
    private void validateMustInput(DynamicObject dyn, StringBuilder errBuilder) {
        mustinputFieldMap.keySet().stream().forEach(mustinputField -> {
            if (HricObjectUtils.isEmpty(dyn.get(mustinputField))) {
                errBuilder.append(ResManager.loadKDString("必录字段{0}的值不能为空;", "InitValidateServiceHelper_9", "hrmp-hric-business",
                        mustinputFieldMap.get(mustinputField)));
                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
            }

        });

    }

    /**
     * 枚举字段值校验
     * @param dyn 中间表数据
     */
    private void validateComboField(DynamicObject dyn, StringBuilder errBuilder) {
        // Empty values pass; a non-empty value must equal one of the stored options exactly, and
        // the message names the mid-table field and the rejected value.
        for (Map.Entry<String, Set<String>> comboFieldEntry : comboFieldMap.entrySet()) {
            if (HRStringUtils.isNotEmpty(dyn.getString(comboFieldEntry.getKey()))
                && (!comboFieldEntry.getValue().contains(dyn.getString(comboFieldEntry.getKey())))) {
                errBuilder.append(ResManager.loadKDString("枚举字段{0}匹配不到下拉选项：{1};", "InitValidateServiceHelper_13",
                        "hrmp-hric-business", midTableFieldMap.get(comboFieldEntry.getKey()).getDisplayName().getLocaleValue(),
                        dyn.getString(comboFieldEntry.getKey())));
            }

        }
    }

    /**
     * 存在性校验
     * @param dyn  中间表数据
     * @param errBuilder  错误消息
     */
    private void validateExists(DynamicObject dyn, StringBuilder errBuilder) {
        // Only non-empty values of fields flagged for existence checks are looked up; the base
        // entity id comes from the business property, matching the cache key that loadBaseData
        // used for the same field.
        for (String fieldName : bdFieldMap.keySet()) {
            IDataEntityProperty prop = fieldMap.get(fieldName);
            //值为空或无需校验存在性的字段跳过
            if (HricObjectUtils.isEmpty(dyn.get(fieldName)) || !existFieldMap.containsKey(fieldName)) {
                continue;
            }
            String baseEntityId = null;
            if (prop instanceof BasedataProp) {
                baseEntityId = ((BasedataProp)prop).getBaseEntityId();
            } else if (prop instanceof MulBasedataProp) {
                baseEntityId = ((MulBasedataProp)prop).getBaseEntityId();
            }

            if (HRStringUtils.isNotEmpty(baseEntityId)) {
                Map<Object, DynamicObject> tempMap = baseDataMap.get(baseEntityId);
                String fieldValues = dyn.getString(fieldName);
                // Values are split on commas without trimming, and every part missing from the
                // cache is reported; e.g. "A,B" with only A loaded reports "B".
                String filterValue = Arrays.stream(fieldValues.split(",")).filter(fieldValue ->
                        !tempMap.containsKey(fieldValue)).collect(Collectors.joining(","));
                if (HRStringUtils.isNotEmpty(filterValue)) {
                    errBuilder.append(ResManager.loadKDString("字段{0}所对应值{1}在基础资料中不存在;",
                            "InitValidateServiceHelper_10", "hrmp-hric-business",
                            fieldMap.get(fieldName).getDisplayName().getLocaleValue(),
                            filterValue));
                }
            }
        }

    }


    /**
     * 并行校验 初始化校验
     * @param taskId 事务id
     * @param taskInfo  任务实体信息
     * @param taskList  事务分批后的任务信息
     */
    public static void executeExecTask(Long taskId, TaskInfo taskInfo, List<DynamicObject> taskList) {
        // Sub-tasks with pid 0 are left out of both the log and the submission; each remaining one
        // runs on the shared executor with the same helper, and the method returns without waiting
        // for them.
        String entityCode = taskInfo.getEntityNumber();
        String midTableNumber = taskInfo.getMidTableNumber();
        LOG.info(ResManager.loadKDString("事务分页已完成，开始开启多线程执行初始化校验：事务Id集合{0}",
                "InitValidateServiceHelper_11", "hrmp-hric-business",
                taskList.stream().filter(dyn -> dyn.getLong("pid") > 0).map(dyn -> dyn.getLong("id")).collect(Collectors.toList())));
        InitValidateServiceHelper validateServiceHelper = new InitValidateServiceHelper(taskId, entityCode, midTableNumber);
        for (DynamicObject execTask : taskList) {
            long pidId = execTask.getLong("pid");
            if (pidId == 0) {
                continue;
            }
            ThreadPoolFactory.getInitValidateExecutor().execute(
                    new InitValidateThread(execTask, validateServiceHelper));
        }
    }

    /**
     * Builds the message from the display names of the mid-table fields in the key, in key order.
     */
    private String getUniqueMsg(String uniqueFields) {
        String fieldNames = Arrays.stream(uniqueFields.split(",")).
                map(uniqueField -> midTableFieldMap.get(uniqueField).getDisplayName().toString()).
                collect(Collectors.joining(","));
        return String.format(Locale.ROOT, ResManager.loadKDString("数据(%s)不唯一，请检查;",
                "InitValidateServiceHelper_12", "hrmp-hric-business"), fieldNames);
    }

    /**
     * Read accessors for the values given to the constructor.
     */
    public String getEntityCode() {
        return entityCode;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public Long getTaskID() {
        return taskID;
    }
}
