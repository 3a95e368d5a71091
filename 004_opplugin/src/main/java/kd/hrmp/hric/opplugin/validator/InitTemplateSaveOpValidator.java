/*
 * Validates an initialization template on save or submit with three independent checks per record.
 * The first is a duplicate intermediate table code. The second is that each table with imported
 * fields names at least one of them in the replacement unique value. The third is that the start
 * and end fields of a date or time range share the same import choice. Each check reads the
 * "treeentryentity" rows or header fields of the same record and adds its own fatal errors, so one
 * record can fail several checks. getFieldsMap builds the table-to-imported-fields map that
 * checkUniqueString compares with the comma-separated "uniquestring". buildDateRange builds the
 * start/end key pairs that checkDataRange compares with the "isimport" flags.
 */
package kd.hrmp.hric.opplugin.validator;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;

/**
 * @description: 初始化模版保存校验器
 */
public class InitTemplateSaveOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // The same three checks apply to "save" and "submit". Any other operation adds no errors.
        if (HRStringUtils.equals(this.getOperateKey(), "save") || HRStringUtils.equals(this.getOperateKey(), "submit")) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 校验缓存表名称重复
                checkMediateTable(dataEntity);
                // 校验引入字段中是否选择了数据替换唯一值
                checkUniqueString(dataEntity);
                // 校验时间范围起止字段的是否引入一致
                checkDataRange(dataEntity);
            }

        }
    }

    /**
     * @Description 勾选是否引入校验，时间范围的开始字段与结束字段"是否引入"需保持一致
     * @param dataEntity
     */
    private void checkDataRange(ExtendedDataEntity dataEntity) {
        // Tree entry rows carry the field key in "entitynumber" and the import choice in
        // "isimport". Range fields are matched on that key.
        DynamicObject dyn = dataEntity.getDataEntity();
        DynamicObjectCollection templateEntryCol = dyn.getDynamicObjectCollection("treeentryentity");

        DynamicObject dynamicObject = dyn.getDynamicObject("entityobjscope");
        // Reads the number of the chosen entity object through the basedata type's number
        // property, then loads that entity's metadata.
        String number = dynamicObject.getString(((BasedataEntityType) dynamicObject.getDataEntityType()).getNumberProperty());
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        List<MainEntityType> entityTypes = new ArrayList<>();
        Map<String, String> dateMap = Maps.newHashMap();
        // For a query entity type, the range fields come from its main entity and every joined
        // entity. Otherwise only the entity itself is scanned.
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
        } else {
            entityTypes.add(mainType);
        }
        // All entity types fill one map, so a key that appears in several types keeps the partner
        // from the last type scanned.
        for (MainEntityType mainEntityType: entityTypes) {
            buildDateRange(mainEntityType, dateMap);
        }
        // 是否引入为true的时间范围实体
        Map<String, Boolean> resultMap = templateEntryCol.stream()
                .filter(entryDyn -> dateMap.containsKey(entryDyn.getString("entitynumber"))
                        && entryDyn.getBoolean("isimport"))
                .collect(Collectors.toMap(entryDyn -> entryDyn.getString("entitynumber"), m -> true, (a, b) -> a));

        // An error is added for each unimported range row whose partner key is imported. Example:
        // "startdate" imported and "enddate" not gives the map entry enddate→startdate. Since
        // startdate is in resultMap, the message names "startdate" and "enddate". Pairs where both
        // are imported or both are not imported pass.
        templateEntryCol.stream()
                .filter(entryDyn -> dateMap.containsKey(entryDyn.getString("entitynumber"))
                        && !entryDyn.getBoolean("isimport"))
                .filter(entryDyn -> resultMap.containsKey(dateMap.get(entryDyn.getString("entitynumber"))))
                .forEach(entryDyn -> addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("\"%1$s\"和\"%2$s\", \"是否引入\"请保持一致。",
                        "InitTemplateSaveOpValidator_3", "hrmp-hric-opplugin", new Object[0]),
                        dateMap.get(entryDyn.getString("entitynumber")),
                        entryDyn.getString("entitynumber"))));
    }

    /**
     * Records each range field in both directions (start→end and end→start), so either half can
     * find its partner with one lookup.
     */
    private void buildDateRange(MainEntityType mainType, Map<String, String> dateMap) {
        List<EntityItem<?>> newItems = InitTemplateServiceHelper.filterEntityItems(mainType);
        // Only items returned by InitTemplateServiceHelper.filterEntityItems are considered. An
        // item that is neither a DateRangeField nor a TimeRangeField adds nothing.
        for (EntityItem entityItem : newItems) {
            if (entityItem instanceof DateRangeField) {
                dateMap.put(((DateRangeField) entityItem).getStartDateFieldKey(), ((DateRangeField) entityItem).getEndDateFieldKey());
                dateMap.put(((DateRangeField) entityItem).getEndDateFieldKey(), ((DateRangeField) entityItem).getStartDateFieldKey());
            }
            if (entityItem instanceof TimeRangeField) {
                dateMap.put(((TimeRangeField) entityItem).getStartDateFieldKey(), ((TimeRangeField) entityItem).getEndDateFieldKey());
                dateMap.put(((TimeRangeField) entityItem).getEndDateFieldKey(), ((TimeRangeField) entityItem).getStartDateFieldKey());
            }
        }
    }

    /**
     * @Description 校验存在引入字段的表至少选择一个引入字段作为数据替换唯一值
     * @param dataEntity
     */
    private void checkUniqueString(ExtendedDataEntity dataEntity) {
        // parentMap is filled by getFieldsMap as a side effect and maps each table-head row id to
        // its entity number.
        DynamicObject dyn = dataEntity.getDataEntity();
        Map<Long, String> parentMap = Maps.newHashMap();
        Map<Long, List<String>> fieldsMap = getFieldsMap(dyn, parentMap);
        String uniqueString = (String)dyn.get("uniquestring");
        // Splits the unique-value setting on commas and drops empty parts. For example, "a,,b"
        // gives [a, b].
        List<String> uniqueList = Arrays.stream(uniqueString.split(",")).filter(s -> HRStringUtils.isNotEmpty(s)).collect(Collectors.toList());
        StringBuilder msgBuilder = new StringBuilder();
        for (Map.Entry<Long, List<String>> entryFields : fieldsMap.entrySet()) {
            // Tables with no imported field need no unique value and are skipped.
            if (CollectionUtils.isEmpty(entryFields.getValue())) {
                continue;
            }
            // A table passes when at least one of its imported field aliases appears in the unique
            // list.
            boolean isMatch = entryFields.getValue().stream().anyMatch(field -> uniqueList.contains(field));
            if (!isMatch) {
                // 表名称
                InitTemplateServiceHelper templateHelper = new InitTemplateServiceHelper();
                // "billhead" picks the bill head name resource; any other entity number picks the
                // bill body name resource.
                String headName = HRStringUtils.equals("billhead",  parentMap.get(entryFields.getKey())) ?
                        templateHelper.getBillHeadResName() : templateHelper.getBillBodyResName();
                // The header message and the entry message both receive the entity number and the
                // table name as arguments {0} and {1}. Only the entry text refers to them.
                if (HRStringUtils.equals("billhead", parentMap.get(entryFields.getKey()))) {
                    msgBuilder.append(ResManager.loadKDString("单据头存在“是否引入”为是的字段，请至少选择一个引入字段作为数据替换唯一值;",
                            "InitTemplateSaveOpValidator_1", "hrmp-hric-formplugin", new Object[]{parentMap.get(entryFields.getKey()), headName}))
                            .append("\n");
                    continue;
                }
                msgBuilder.append(ResManager.loadKDString("编码为{0}的{1}存在“是否引入”为是的字段，请至少选择一个引入字段作为数据替换唯一值;",
                        "InitTemplateSaveOpValidator_2", "hrmp-hric-formplugin", new Object[]{parentMap.get(entryFields.getKey()), headName}))
                        .append("\n");
            }
        }
        // All failing tables are joined with newlines into one fatal error for the record, not one
        // error per table.
        if (msgBuilder.length() > 0) {
            addFatalErrorMessage(dataEntity, msgBuilder.toString());
        }
    }

    /**
     * @Description 校验缓存表名称重复
     * @param dataEntity
     */
    private void checkMediateTable(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        // The primary key value is cast straight to Long.
        Long pkId = (Long) dy.getPkValue();
        String tableName = dy.getString("intermediatetable");
        // The intermediate table code is passed to InitTemplateServiceHelper.isInDb along with
        // this record's primary key. A true result is reported as a duplicate code.
        if (InitTemplateServiceHelper.isInDb("intermediatetable", tableName, pkId, null)) {
            addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager
                    .loadKDString("【%s】:缓存表编码已存在，请修改", "InitTemplateSaveOpValidator_0", "hrmp-hric-opplugin", new Object[0]), tableName));
        }
    }

    /**
     * @Description 封装子单结构字段集合
     * @param dyn
     * @param parentMap
     * @return Map<Long,List<java.lang.String>>
     */
    private Map<Long, List<String>> getFieldsMap(DynamicObject dyn, Map<Long, String> parentMap) {
        // Two passes over the tree rows: the first registers each table-head row, and the second
        // files each imported field under the head named by its pid.
        Map<Long, List<String>> fieldMap = Maps.newHashMap();
        DynamicObjectCollection templateEntryCol = dyn.getDynamicObjectCollection("treeentryentity");
        // 封装head
        List<String> fieldList = null;
        for (DynamicObject entryDyn : templateEntryCol) {
            // Null rows and root rows (pid 0) are skipped in both passes.
            if (entryDyn == null || entryDyn.getLong("pid") == 0) {
                continue;
            }
            // Each table-head row gets an empty list keyed by its own id, plus its entity number
            // in parentMap. A repeated id keeps its first list.
            if (entryDyn.getBoolean("istablehead") && fieldMap.get(entryDyn.getLong("id")) == null) {
                fieldList = new ArrayList<>();
                fieldMap.put(entryDyn.getLong("id"), fieldList);
                parentMap.put(entryDyn.getLong("id"), entryDyn.getString("entitynumber"));
            }
        }
        // 封装字段
        for (DynamicObject entryDyn : templateEntryCol) {
            if (entryDyn == null || entryDyn.getLong("pid") == 0) {
                continue;
            }
            // fieldList is still null only when the first pass found no table head. In that case
            // no field is collected and the map stays empty.
            if (!entryDyn.getBoolean("istablehead")
                    && null != fieldList && null != entryDyn && entryDyn.getBoolean("isimport")) {
                // The field's alias goes into the list of the head row its pid points to, so each
                // list holds only the imported fields of its own table.
                fieldList = fieldMap.get(entryDyn.getLong("pid"));
                fieldList.add(entryDyn.getString("numberalias"));
            }
        }
        return fieldMap;
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the tree entry properties to the set to load, so the pid, head flag, entity number,
        // alias and import flag read by these checks are present on the data entities.
        Set<String> set = super.preparePropertys();
        set.add("treeentryentity.pid");
        set.add("treeentryentity.istablehead");
        set.add("treeentryentity.entityname");
        set.add("treeentryentity.entitynumber");
        set.add("treeentryentity.numberalias");
        set.add("treeentryentity.isimport");
        set.add("treeentryentity.isfield");
        set.add("treeentryentity.ismustinput");
        set.add("treeentryentity.isbasedata");
        set.add("treeentryentity.isvalidateexist");
        return set;
    }
}
