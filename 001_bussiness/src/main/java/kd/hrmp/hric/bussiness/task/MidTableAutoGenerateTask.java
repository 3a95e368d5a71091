package kd.hrmp.hric.bussiness.task;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IInitMetadataEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;

/**
 * 缓存表自动生成调度任务：找出缓存表需要（重新）生成的引入模板并生成缓存表。
 * <p>
 * 需要生成：缓存表元数据不存在，或业务对象元数据（含扩展）在缓存表元数据之后修改过。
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
        IInitTempEntityService initTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);
        List<DynamicObject> templates = initTempEntityService.getAllTemplateJudgeInfo();
        List<DynamicObject> needGenerateTemplates = getNeedGenerateTemplates(templates);
        LOG.info("[HRIC] middle table auto generate: {} templates, {} need generating", templates.size(),
                needGenerateTemplates.size());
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
            if (HRStringUtils.isEmpty(midTableNumber) || HRStringUtils.isEmpty(bizObjectNumber)) {
                continue;
            }
            if (metadataEntityService.isNotExists(midTableNumber)) {
                needGenerate.add(template);
            } else {
                existing.add(template);
                numberSet.add(midTableNumber);
                numberSet.add(bizObjectNumber);
            }
        }
        Map<String, Date> modifyTimeMap = getModifyTimeMap(metadataEntityService, numberSet);
        for (DynamicObject template : existing) {
            Date midTableTime = modifyTimeMap.get(template.getString(FIELD_MID_TABLE));
            Date bizObjectTime = modifyTimeMap.get(getBizObjectNumber(template));
            if (midTableTime != null && bizObjectTime != null && bizObjectTime.after(midTableTime)) {
                needGenerate.add(template);
            }
        }
        return needGenerate;
    }

    private Map<String, Date> getModifyTimeMap(IInitMetadataEntityService metadataEntityService, Set<String> numberSet) {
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
        return bizObject == null ? null : bizObject.getString("number");
    }

    /**
     * 生成一个模板的缓存表。
     * 生成由中间表引擎（IMidTableDomainService.generate / MidTableGenerate）完成，引擎纳入编译后在此调用。
     */
    private void generate(DynamicObject template) {
        LOG.info("[HRIC] middle table {} of template {} needs generating", template.getString(FIELD_MID_TABLE),
                template.getPkValue());
    }
}
