/*
 * Generates middle tables for import templates through IMidTableDomainService. With a template id,
 * only that template is processed and any error stops the run with an exception. Without one,
 * getNeedGenerateTemplateIds picks templates whose middle table is missing or older than its
 * business object. Each of those is generated on its own, so a failure is logged and the loop goes
 * on.
 */
package kd.hrmp.hric.bussiness.service.task.exec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IInitMetadataEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.service.MidTableAutoGenerateExecTaskServiceHelper;

/**
 * 缓存表生成: 生成指定引入模板的缓存表; 不指定模板时, 生成所有缓存表不存在或业务对象在缓存表之后修改过的模板的缓存表
 */
public class MidTableAutoGenerateExecTask {

    private static final Log LOG = LogFactory.getLog(MidTableAutoGenerateExecTask.class);

    private static final String FIELD_MID_TABLE = "intermediatetable";

    private static final String FIELD_BIZ_OBJECT = "entityobjscope";

    /**
     * 引入模板id; 为空时处理所有需要生成的模板
     */
    private final Long templateId;

    /**
     * 生成所有需要生成的缓存表
     */
    public MidTableAutoGenerateExecTask() {
        this(null);
    }

    /**
     * 生成一个引入模板的缓存表
     *
     * @param templateId 引入模板id
     */
    public MidTableAutoGenerateExecTask(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * 生成缓存表; 指定模板生成失败时报错, 批量生成时记录日志后继续
     */
    public void generate() {
        IMidTableDomainService midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);
        if (templateId != null) {
            // loadTemplates throws if this single id finds no template, so an unknown id fails
            // before generation starts.
            for (DynamicObject template : loadTemplates(Collections.singletonList(templateId))) {
                List<String> errors = midTableDomainService.generate(template);
                if (errors != null && !errors.isEmpty()) {
                    // Error messages returned by generate are joined with ";" into the exception
                    // message.
                    throw new KDBizException(String.join(";", errors));
                }
            }
            return;
        }
        List<Long> templateIds = getNeedGenerateTemplateIds();
        LOG.info("[HRIC] middle table auto generate: {} templates need generating", templateIds.size());
        // The per-template try block keeps one template's runtime failure from stopping the rest;
        // returned errors are only logged as warnings.
        for (DynamicObject template : loadTemplates(templateIds)) {
            try {
                List<String> errors = midTableDomainService.generate(template);
                if (errors != null && !errors.isEmpty()) {
                    LOG.warn("[HRIC] middle table {} not generated: {}", template.getString(FIELD_MID_TABLE), errors);
                }
            } catch (RuntimeException ex) {
                LOG.error("[HRIC] middle table {} not generated: {}", template.getString(FIELD_MID_TABLE),
                        ex.getMessage());
                LOG.error(ex);
            }
        }
    }

    private static DynamicObject[] loadTemplates(List<Long> templateIds) {
        DynamicObject[] templates = MidTableAutoGenerateExecTaskServiceHelper.getMidTableEntryDetail(templateIds);
        // The not-found check applies to any one-element list, so a batch run that needs exactly
        // one template also throws when that template is missing. Longer lists simply return what
        // was found.
        if (templateIds.size() == 1 && templates.length == 0) {
            throw new KDBizException(ResManager.loadKDString("引入模板{0}不存在。", "MidTableAutoGenerateExecTask_0",
                    "hrmp-hric-business", templateIds.get(0)));
        }
        return templates;
    }

    /**
     * 需要生成缓存表的模板: 缓存表元数据不存在, 或业务对象元数据在缓存表元数据之后修改过
     */
    private static List<Long> getNeedGenerateTemplateIds() {
        IInitTempEntityService initTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);
        IInitMetadataEntityService metadataEntityService = ServiceFactory.getService(IInitMetadataEntityService.class);
        List<DynamicObject> templates = initTempEntityService.getAllTemplateJudgeInfo();
        List<Long> needIds = new ArrayList<>();
        List<DynamicObject> existing = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        for (DynamicObject template : templates) {
            String midTableNumber = template.getString(FIELD_MID_TABLE);
            DynamicObject bizObject = template.getDynamicObject(FIELD_BIZ_OBJECT);
            // Templates without a middle-table number or a business object are skipped and never
            // generated here.
            if (HRStringUtils.isEmpty(midTableNumber) || bizObject == null) {
                continue;
            }
            // A missing middle table marks the template as needed at once. Otherwise both numbers
            // are collected so all modify times come from one metadata query.
            if (metadataEntityService.isNotExists(midTableNumber)) {
                needIds.add(template.getLong("id"));
            } else {
                existing.add(template);
                numbers.add(midTableNumber);
                numbers.add(bizObject.getString("number"));
            }
        }
        // With no existing middle tables, no time comparison is needed.
        if (existing.isEmpty()) {
            return needIds;
        }
        Map<String, Date> modifyTimes;
        try {
            modifyTimes = metadataEntityService.getMetadataLastestModifyTime(numbers);
        } catch (RuntimeException ex) {
            // 元数据修改时间不可得时只按缓存表是否存在判断
            LOG.warn("[HRIC] metadata modify time of {} not available: {}", numbers, ex.getMessage());
            // Returns only the templates whose middle table is missing.
            return needIds;
        }
        for (DynamicObject template : existing) {
            Date midTableTime = modifyTimes.get(template.getString(FIELD_MID_TABLE));
            Date bizObjectTime = modifyTimes.get(template.getDynamicObject(FIELD_BIZ_OBJECT).getString("number"));
            // Example: a middle table changed at 10:00 and its business object at 11:00 means
            // regeneration. If either time is absent from the result, the template is not
            // regenerated. Missing-table templates come first in the list, outdated ones after.
            if (midTableTime != null && bizObjectTime != null && bizObjectTime.after(midTableTime)) {
                needIds.add(template.getLong("id"));
            }
        }
        return needIds;
    }
}
