/*
 * Scheduled job that keeps mid tables in step with their import templates. execute loads every
 * template. getNeedGenerateTemplates picks those whose mid table is missing, whose business object
 * metadata was modified after the mid table's, or whose current generate key differs from the last
 * recorded one. generate then rebuilds each picked table one after another. Each attempt that
 * finds its template detail is saved as an async task record, and a successful attempt also stores
 * the template's current generate key in that record.
 */
package kd.hrmp.hric.bussiness.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IInitMetadataEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitAsyncTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.init.IAsyncTaskDomainService;
import kd.hrmp.hric.bussiness.domain.init.IInitTemplateDomainService;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.service.AsyncTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;
import kd.hrmp.hric.bussiness.service.MidTableAutoGenerateExecTaskServiceHelper;
import kd.hrmp.hric.common.constants.AsyncTaskSceneConstants;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 缓存表自动生成调度任务：找出缓存表需要（重新）生成的引入模板并生成缓存表。
 * <p>
 * 需要生成：缓存表元数据不存在，或业务对象元数据（含扩展）在缓存表元数据之后修改过，
 * 或模板的引入字段自上次生成后改变过（上次生成 key 记在缓存表生成异步任务中）。
 */
public class MidTableAutoGenerateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(MidTableAutoGenerateTask.class);

    /**
     * 模板的缓存表标识字段
     */
    private static final String FIELD_MID_TABLE = "intermediatetable";

    /**
     * 模板的业务对象字段
     */
    private static final String FIELD_BIZ_OBJECT = "entityobjscope";

    /**
     * 执行任务
     *
     * @param requestContext 请求上下文（调用方直接执行时为 null）
     * @param params 任务参数（未使用）
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The requestContext argument is not used; the record creator is taken from
        // RequestContext.get().
        IInitTempEntityService initTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);
        List<DynamicObject> templates = initTempEntityService.getAllTemplateJudgeInfo();
        List<DynamicObject> needGenerateTemplates = getNeedGenerateTemplates(templates);
        LOG.info("[HRIC] middle table auto generate: {} templates, {} need generating", templates.size(),
                needGenerateTemplates.size());
        // Templates are generated one at a time. Runtime errors raised by generation are caught
        // inside generate and recorded there.
        for (DynamicObject template : needGenerateTemplates) {
            generate(template);
        }
    }

    /**
     * 需要生成缓存表的模板
     *
     * @param templates 引入模板
     * @return 缓存表元数据不存在、或业务对象元数据更新晚于缓存表元数据的模板
     */
    private List<DynamicObject> getNeedGenerateTemplates(List<DynamicObject> templates) {
        IInitMetadataEntityService metadataEntityService = ServiceFactory.getService(IInitMetadataEntityService.class);
        List<DynamicObject> needGenerate = new ArrayList<>();
        List<DynamicObject> existing = new ArrayList<>();
        Set<String> numberSet = Sets.newHashSet();
        for (DynamicObject template : templates) {
            String midTableNumber = template.getString(FIELD_MID_TABLE);
            String bizObjectNumber = getBizObjectNumber(template);
            // Templates without a mid table or a business object are ignored entirely.
            if (HRStringUtils.isEmpty(midTableNumber) || HRStringUtils.isEmpty(bizObjectNumber)) {
                continue;
            }
            // A missing mid table is selected at once. For existing tables, both numbers are
            // collected so that all modification times come from one batched query.
            if (metadataEntityService.isNotExists(midTableNumber)) {
                needGenerate.add(template);
            } else {
                existing.add(template);
                numberSet.add(midTableNumber);
                numberSet.add(bizObjectNumber);
            }
        }
        Map<String, Date> modifyTimeMap = getModifyTimeMap(metadataEntityService, numberSet);
        Map<String, String> changedKeyMap = getChangedTemplateKeyMap(existing);
        for (DynamicObject template : existing) {
            String midTableNumber = template.getString(FIELD_MID_TABLE);
            Date midTableTime = modifyTimeMap.get(midTableNumber);
            Date bizObjectTime = modifyTimeMap.get(getBizObjectNumber(template));
            // Both times must be known. If either is missing, for example because the time query
            // failed and returned an empty map, only the key comparison can select the template.
            boolean bizObjectChanged = midTableTime != null && bizObjectTime != null && bizObjectTime.after(midTableTime);
            // A template is added at most once, even when both conditions hold.
            if (bizObjectChanged || changedKeyMap.containsKey(midTableNumber)) {
                needGenerate.add(template);
            }
        }
        return needGenerate;
    }

    /**
     * 引入字段自上次生成后改变过的模板：当前生成 key 与上次成功生成时记下的 key 不同（没有记录也视为改变）
     *
     * @param templates 缓存表已存在的模板
     * @return 缓存表标识 : 当前生成 key
     */
    private Map<String, String> getChangedTemplateKeyMap(List<DynamicObject> templates) {
        // With no existing templates, no keys are fetched.
        if (templates.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Long> templateIds = templates.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
        Map<String, String> currentKeyMap = ServiceFactory.getService(IInitTemplateDomainService.class)
                .getGenerateFieldTemplateKey(templateIds);
        Map<String, String> lastKeyMap = ServiceFactory.getService(IAsyncTaskDomainService.class).getLastestGenerateKey();
        // Keys are per mid table number. A table counts as changed when its current key differs
        // from the last recorded one, for example current k2 against last k1.
        return currentKeyMap.entrySet().stream()
                .filter(it -> !HRStringUtils.equals(it.getValue(), lastKeyMap.get(it.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Date> getModifyTimeMap(IInitMetadataEntityService metadataEntityService, Set<String> numberSet) {
        // An empty set skips the metadata query.
        if (numberSet.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            return metadataEntityService.getMetadataLastestModifyTime(numberSet);
        } catch (RuntimeException ex) {
            // 元数据修改时间不可得时，只按缓存表是否存在判断
            LOG.warn("[HRIC] metadata modify time of {} not available: {}", numberSet, ex.getMessage());
            return Collections.emptyMap();
        }
    }

    private String getBizObjectNumber(DynamicObject template) {
        DynamicObject bizObject = template.getDynamicObject(FIELD_BIZ_OBJECT);
        // Null when the template has no business object.
        return bizObject == null ? null : bizObject.getString("number");
    }

    /**
     * 生成一个模板的缓存表（IMidTableDomainService.generate），成功后生成引入模板，并记下一条缓存表生成异步任务：
     * 成功时参数中带模板的生成 key，失败时带失败信息。
     */
    private void generate(DynamicObject template) {
        String midTableNumber = template.getString(FIELD_MID_TABLE);
        DynamicObject[] details = MidTableAutoGenerateExecTaskServiceHelper.getMidTableEntryDetail(
                Lists.newArrayList(template.getLong("id")));
        // Without a detail nothing is generated and no record is written.
        if (details.length == 0) {
            LOG.warn("[HRIC] template {} of middle table {} not found", template.getPkValue(), midTableNumber);
            return;
        }
        DynamicObject detail = details[0];
        Date startTime = new Date();
        JSONObject params = new JSONObject();
        boolean success;
        try {
            List<String> errors = ServiceFactory.getService(IMidTableDomainService.class).generate(detail);
            // A null or empty error list means success.
            success = errors == null || errors.isEmpty();
            if (success) {
                // The import template is built only after the mid table was generated. The current
                // generate key is then put into the record params.
                new InitTemplateServiceHelper().generateInitImportTemplate(detail);
                params.put(AsyncTaskServiceHelper.PARAM_GENERATE_KEY, ServiceFactory.getService(IInitTemplateDomainService.class)
                        .getGenerateFieldTemplateKeyByDyc(Lists.newArrayList(detail)).get(midTableNumber));
            } else {
                // All errors are joined with semicolons into one text.
                params.put(AsyncTaskServiceHelper.PARAM_ERROR, String.join(";", errors));
            }
        } catch (RuntimeException ex) {
            LOG.error("[HRIC] middle table {} generation failed", midTableNumber, ex);
            params.put(AsyncTaskServiceHelper.PARAM_ERROR, ex.getMessage());
            // Any runtime exception, including one from building the import template or reading
            // the key, marks the attempt failed and stores its message instead of a key.
            success = false;
        }
        LOG.info("[HRIC] middle table {} of template {} generated: {}", midTableNumber, template.getPkValue(), success);
        // The record is saved for success and failure alike, using the start time taken before
        // generation.
        saveGenerateRecord(midTableNumber, template.getString("number"), startTime, success, params);
    }

    private void saveGenerateRecord(String midTableNumber, String templateNumber, Date startTime, boolean success,
                                    JSONObject params) {
        IInitAsyncTaskEntityService asyncTaskEntityService = ServiceFactory.getService(IInitAsyncTaskEntityService.class);
        DynamicObject asyncTask = asyncTaskEntityService.generateEmptyDynamicObject();
        // The record stores the mid table as object number and the template number as object name.
        // Its creation time equals the start time.
        asyncTask.set("objnumber", midTableNumber);
        asyncTask.set("objname", templateNumber);
        asyncTask.set("tasktype", AsyncTaskSceneConstants.SCENE_MIDTABLE_GENERATE);
        asyncTask.set("status", success ? AsyncTaskServiceHelper.STATUS_SUCCESS : AsyncTaskServiceHelper.STATUS_FAILED);
        asyncTask.set("starttime", startTime);
        asyncTask.set("endtime", new Date());
        asyncTask.set("creator", RequestContext.get().getCurrUserId());
        asyncTask.set("createtime", startTime);
        // Params go into a big text field as JSON, holding either the generate key or the error.
        HricDynamicObjectUtils.setBigText(asyncTask, "params", params.toJSONString());
        asyncTaskEntityService.save(asyncTask);
    }
}
