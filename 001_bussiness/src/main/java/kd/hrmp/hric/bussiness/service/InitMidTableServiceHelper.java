/*
 * Maps the columns of a cache (middle) table, as configured in the import template
 * hric_initinducttp, to business-object fields, and runs the queries the import flow needs against
 * cache tables and base data. getMidTableAndEntityMappingWithoutName reads the template's tree
 * entries through the alias helper. loadBaseDataFromDBByImportProp resolves imported values to
 * base data, adding a current-version filter only for entities listed in the JSON configuration.
 * queryUniqueFieldGroup finds the rows of one task whose unique-field combination repeats. The
 * other methods count rows, fetch pages, save discarded rows or hand a task to
 * ChangeValidatedStatusHandle, and no method keeps state between calls.
 */
package kd.hrmp.hric.bussiness.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.task.handle.ChangeValidatedStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.util.QFilterUtils;

/**
 * 缓存表（中间表）数据服务类
 */
public class InitMidTableServiceHelper {

    private static final Log LOG = LogFactory.getLog(InitMidTableServiceHelper.class);

    private static final HRBaseServiceHelper TEMPLATE_HELPER = new HRBaseServiceHelper("hric_initinducttp");

    /**
     * 关联基础资料名称列的别名后缀（见缓存表生成）
     */
    private static final String NAME_ALIAS_SUFFIX = "a";

    /**
     * 缓存表字段与业务对象字段的对应关系（不含基础资料名称列）
     *
     * @param midTableNumber 缓存表标识
     * @return 缓存表字段 : 业务对象字段（基础资料字段带引入属性，如 org.number）
     */
    public static Map<String, String> getMidTableAndEntityMappingWithoutName(String midTableNumber) {
        Map<String, String> mapping = new LinkedHashMap<>();
        DynamicObject template = TEMPLATE_HELPER.queryOne("id, intermediatetable, treeentryentity",
                new QFilter[] {new QFilter("intermediatetable", "=", midTableNumber)});
        // A missing template yields an empty mapping rather than null, so callers can iterate the
        // result directly.
        if (template == null) {
            LOG.warn("[HRIC] no import template of middle table {}", midTableNumber);
            return mapping;
        }
        DynamicObjectCollection rows = template.getDynamicObjectCollection("treeentryentity");
        // The alias set is built from every row, imported or not, before the main loop. This lets
        // a name column be recognised even when its base column is not itself imported.
        Set<String> aliasSet = Sets.newHashSet();
        rows.forEach(row -> aliasSet.add(alias(row)));
        for (DynamicObject row : rows) {
            // Rows not marked for import, or with no business-object field, add nothing to the
            // mapping.
            if (!row.getBoolean("isimport") || HRStringUtils.isEmpty(row.getString("entitynumber"))) {
                continue;
            }
            String alias = alias(row);
            // Example: rows with aliases org (importprop number) and orga (importprop name) give
            // aliasSet {org, orga}. orga ends with a, org is in the set and orga has an
            // importprop, so orga is skipped and the mapping holds org -> org.number. An alias
            // such as area stays unless are is also an alias.
            String importProp = row.getString("importprop");
            // 基础资料名称列（别名 + a）不参与对应
            if (alias.endsWith(NAME_ALIAS_SUFFIX) && aliasSet.contains(alias.substring(0, alias.length() - 1))
                    && !HRStringUtils.isEmpty(importProp)) {
                continue;
            }
            String entityField = row.getString("entitynumber");
            // A plain field maps to its own name, and a base-data field maps to field.importprop.
            // A repeated alias replaces the earlier entry, and LinkedHashMap keeps the template's
            // row order.
            mapping.put(alias, HRStringUtils.isEmpty(importProp) ? entityField : entityField + "." + importProp);
        }
        return mapping;
    }

    /**
     * A tree row's alias is its trimmed numberalias, or its entitynumber as is when no alias is
     * set.
     */
    private static String alias(DynamicObject row) {
        String alias = row.getString("numberalias");
        return HRStringUtils.isEmpty(alias) ? row.getString("entitynumber") : alias.trim();
    }

    /**
     * 按引入属性加载基础资料
     *
     * @param baseEntityId 基础资料实体
     * @param fieldValues 引入属性的值
     * @param fieldName 缓存表字段
     * @param entityCode 缓存表标识
     * @param selectFields 查询字段
     * @param importProp 引入属性（如 number、name）
     * @param filterJson 需加当前有效版本过滤的 HR 主数据实体（配置 hrpi_filter_field，JSON 数组）
     * @return 基础资料
     */
    public static List<DynamicObject> loadBaseDataFromDBByImportProp(String baseEntityId, Set<String> fieldValues,
                                                                     String fieldName, String entityCode,
                                                                     String selectFields, String importProp,
                                                                     String filterJson) {
        // Null or empty values, or a missing import property, return a fresh empty list without
        // any query.
        if (fieldValues == null || fieldValues.isEmpty() || HRStringUtils.isEmpty(importProp)) {
            return new ArrayList<>();
        }
        List<QFilter> filters = Lists.newArrayList(new QFilter(importProp, "in", fieldValues));
        // The version filter is added only when the entity appears in the parsed filterJson and
        // QFilterUtils returns a filter for it.
        if (getVersionedEntities(filterJson).contains(baseEntityId)) {
            QFilter versionFilter = QFilterUtils.getDataInitQFilter(Lists.newArrayList(baseEntityId));
            if (versionFilter != null) {
                filters.add(versionFilter);
            }
        }
        // The import property is appended to the select list unless the string already contains
        // it. For example, "id,name" with importprop number becomes "id,name,number".
        String fields = selectFields.contains(importProp) ? selectFields : selectFields + "," + importProp;
        DynamicObject[] baseData = new HRBaseServiceHelper(baseEntityId).query(fields, filters.toArray(new QFilter[0]));
        LOG.info("[HRIC] {} {} of field {} of {} loaded", baseData.length, baseEntityId, fieldName, entityCode);
        // The query array is copied into a mutable list.
        return Lists.newArrayList(baseData);
    }

    /**
     * The configuration's format is not given by any caller: a JSON array of entity numbers, or an
     * object whose keys are entity numbers, is read as the set of versioned HR entities.
     */
    private static Set<String> getVersionedEntities(String filterJson) {
        // An empty config yields an empty set, so no entity gets the version filter.
        Set<String> entities = Sets.newHashSet();
        if (HRStringUtils.isEmpty(filterJson)) {
            return entities;
        }
        // A parsed value that is neither an array nor an object, such as a plain string, also
        // gives an empty set. Array elements are turned into strings with String.valueOf.
        Object parsed = JSON.parse(filterJson);
        if (parsed instanceof JSONArray) {
            ((JSONArray) parsed).forEach(it -> entities.add(String.valueOf(it)));
        } else if (parsed instanceof JSONObject) {
            entities.addAll(((JSONObject) parsed).keySet());
        }
        return entities;
    }

    /**
     * 缓存表数据条数
     *
     * @param midTableNumber 缓存表标识
     * @param filters 过滤条件
     * @return 条数
     */
    public static int queryCount(String midTableNumber, QFilter[] filters) {
        // Counts by the id field under the given filters.
        return new HRBaseServiceHelper(midTableNumber).count("id", filters);
    }

    /**
     * 缓存表数据
     *
     * @param entityCode 缓存表标识
     * @param filters 过滤条件
     * @return 数据
     */
    public static DynamicObject[] queryPageCollection(String entityCode, QFilter[] filters) {
        return new HRBaseServiceHelper(entityCode).query(filters);
    }

    /**
     * 缓存表数据的指定字段
     *
     * @param midTableNumber 缓存表标识
     * @param selectFields 查询字段
     * @param filters 过滤条件
     * @return 数据
     */
    public static DynamicObject[] queryPageCollection(String midTableNumber, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(midTableNumber).query(selectFields, filters);
    }

    /**
     * 任务的缓存表数据中唯一性字段组合重复的数据
     *
     * @param mulLangFieldsInDb 唯一性字段中的多语言字段（按当前语言的值比较）
     * @param uniqueFields 唯一性字段，逗号分隔
     * @param uniqueFieldInDb 唯一性字段的数据库字段，逗号分隔
     * @param midTableNumber 缓存表标识
     * @param taskId 任务id
     * @param notEmptyFilter 唯一性字段非空条件
     * @param dateFieldSet 日期字段（按日比较）
     * @return 重复数据的id
     */
    public static Collection<Long> queryUniqueFieldGroup(Set<String> mulLangFieldsInDb, String uniqueFields,
                                                         String uniqueFieldInDb, String midTableNumber, Long taskId,
                                                         QFilter notEmptyFilter, Set<String> dateFieldSet) {
        // Rows are limited to the task, and also to the non-empty condition when one is given.
        List<QFilter> filters = Lists.newArrayList(new QFilter("hrictaskid", "=", taskId));
        if (notEmptyFilter != null) {
            filters.add(notEmptyFilter);
        }
        // Field names are trimmed when read from each row, but the select string passes
        // uniqueFields unchanged after id.
        String[] fields = uniqueFields.split(",");
        DynamicObject[] rows = new HRBaseServiceHelper(midTableNumber).query("id," + uniqueFields,
                filters.toArray(new QFilter[0]));
        Map<List<Object>, List<Long>> groups = Maps.newLinkedHashMap();
        // A new formatter is created on each call, since SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject row : rows) {
            // The key list holds one value per unique field, in the given order. That value is the
            // current-language text of a multilingual value, the primary key of a base-data value,
            // a yyyy-MM-dd string for a date listed in dateFieldSet, or otherwise the raw value,
            // null included.
            List<Object> key = new ArrayList<>(fields.length);
            for (String field : fields) {
                Object value = row.get(field.trim());
                if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                } else if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof Date && dateFieldSet != null && dateFieldSet.contains(field.trim())) {
                    value = dayFormat.format((Date) value);
                }
                key.add(value);
            }
            // Lists compare element by element, so rows with equal keys share one group. For
            // example, three rows with the same name, whose day-compared date fields hold
            // different times on the same day, form one group of three ids.
            groups.computeIfAbsent(key, it -> new ArrayList<>()).add(row.getLong("id"));
        }
        Set<Long> repeatIds = Sets.newHashSet();
        // Every id of a group with more than one row is returned, the first occurrence included. A
        // key seen once contributes nothing.
        groups.values().stream().filter(ids -> ids.size() > 1).forEach(repeatIds::addAll);
        // uniqueFieldInDb is used only in this log line.
        LOG.info("[HRIC] {} rows of task {} repeat on {} ({})", repeatIds.size(), taskId, uniqueFields,
                uniqueFieldInDb);
        return repeatIds;
    }

    /**
     * 单个任务完成/核实或撤回/核实不通过：更新缓存表数据的初始化状态，并回调业务接口
     *
     * @param entityCode 缓存表标识
     * @param taskId 任务id
     * @param passed 核实是否通过
     * @param callbackBo 回调参数
     * @return 是否处理成功
     */
    public static boolean updateBizTableStatusForSignTask(String entityCode, long taskId, boolean passed,
                                                          ExecTaskCallbackBo callbackBo) {
        // 通过(完成/核实通过)与不通过(撤回/核实不通过)由回调参数区分, 处理类据此更新状态
        LOG.info("[HRIC] update middle table {} of task {}, passed: {}", entityCode, taskId, passed);
        // passed appears only in the log. The status change and the callback are left to
        // ChangeValidatedStatusHandle, which is built from the task id, the cache table and the
        // callback parameters.
        return new ChangeValidatedStatusHandle(new MidTableHandleInfo(taskId, entityCode, callbackBo)).handle();
    }

    /**
     * 废弃缓存表数据：保存调用方已置为废弃状态的数据
     *
     * @param mids 缓存表数据
     * @param entityCode 缓存表标识
     */
    public static void updateMidForDisuse(List<DynamicObject> mids, String entityCode) {
        // The rows are written in one update call, and their primary keys are then logged.
        new HRBaseServiceHelper(entityCode).update(mids.toArray(new DynamicObject[0]));
        LOG.info("[HRIC] {} rows of {} discarded: {}", mids.size(), entityCode,
                Arrays.toString(mids.stream().map(DynamicObject::getPkValue).toArray()));
    }
}
