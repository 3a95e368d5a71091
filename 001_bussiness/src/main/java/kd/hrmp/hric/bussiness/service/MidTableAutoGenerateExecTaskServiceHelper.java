/*
 * Reads import templates from hric_initinducttp in two steps for the automatic generation of cache
 * tables. getAllTemplateJudgeInfo returns a few fields of every enabled template that names a
 * cache table, so a caller can judge which templates need work. getMidTableEntryDetail then loads
 * the full tree-entry details for the chosen template ids.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.util.QFilterUtils;

/**
 * 缓存表自动生成任务的数据服务：读取引入模板（hric_initinducttp）
 */
public class MidTableAutoGenerateExecTaskServiceHelper {

    /**
     * 引入模板实体
     */
    private static final String ENTITY_INIT_TEMPLATE = "hric_initinducttp";

    /**
     * 判断是否需要生成缓存表所需的模板字段：缓存表、业务对象、发布状态
     */
    private static final String JUDGE_PROPERTIES = "id, number, intermediatetable, entityobjscope.number, ispublish";

    /**
     * 生成缓存表所需的模板明细：缓存表及引入树分录
     */
    private static final String ENTRY_DETAIL_PROPERTIES = "id, intermediatetable, entityobjscope, importtemplateid, treeentryentity.id,"
            + " treeentryentity.entitynumber, treeentryentity.numberalias, treeentryentity.entityname,"
            + " treeentryentity.entitydescription, treeentryentity.ismustinput, treeentryentity.isimport,"
            + " treeentryentity.importprop, treeentryentity.isfield";

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(ENTITY_INIT_TEMPLATE);

    /**
     * 所有可用且配置了缓存表的引入模板，带判断是否需要生成缓存表的字段
     *
     * @return 引入模板
     */
    public static DynamicObject[] getAllTemplateJudgeInfo() {
        // Templates without a cache table number are excluded, and QFilterUtils supplies the
        // enabled-status filter.
        QFilter midTableFilter = new QFilter("intermediatetable", QCP.is_notnull, null);
        return SERVICE_HELPER.query(JUDGE_PROPERTIES, new QFilter[]{QFilterUtils.getEnableQFilter(), midTableFilter});
    }

    /**
     * 引入模板及其引入树分录明细
     *
     * @param templateIds 引入模板id
     * @return 引入模板
     */
    public static DynamicObject[] getMidTableEntryDetail(List<Long> templateIds) {
        // A null or empty id list returns an empty array without querying.
        if (templateIds == null || templateIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return SERVICE_HELPER.query(ENTRY_DETAIL_PROPERTIES, new QFilter[]{new QFilter("id", QCP.in, templateIds)});
    }
}
