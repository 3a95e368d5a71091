/*
 * Holds one clear-plan strategy record and turns it into query filters and log entry rows for data
 * clearing. The constructor reads business areas, sub-areas, comma-separated statuses and
 * retention settings from the strategy object. convertStatus can then expand the statuses through
 * a mapping before getDataClearQFilter builds the time and status filter; getAreaQFilter builds
 * the area filter separately. Field names come from the FieldConfigBo passed in, so one strategy
 * can target different entities.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntityService;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.InitDataClearConstants;
import kd.hrmp.hric.common.constants.InitDataClearLogConstants;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.DateUtils;

/**
 * 清理计划策略 Business Object
 *
 */
class DataClearStrategyBo implements InitDataClearConstants, InitDataClearLogConstants {
    private static Log LOG = LogFactory.getLog(DataClearStrategyBo.class);
    private IDataClearLogEntityService iDataClearLogEntityService = ServiceFactory.getService(IDataClearLogEntityService.class);
    private List<Long> bizAreaList;
    private List<Long> bizSubAreaList;
    private List<String> statusList;
    private Integer keepMonth;
    private Integer keepDay;
    /**
     * Starts true and is set false only when the month retention setting converts to 0.
     */
    private boolean clear = true;
    private DynamicObject strategyDy;


    @SuppressWarnings("unchecked")
    DataClearStrategyBo(DynamicObject strategyDy) {
        this.strategyDy = strategyDy;

        // Each multi-select row contributes its fbasedataid_id, so these lists hold base data ids,
        // not row ids.
        this.bizAreaList = getDynamicObjectMulBasedataIdList(strategyDy, "dtclrstbizarea");
        this.bizSubAreaList = getDynamicObjectMulBasedataIdList(strategyDy, "dtclrstbizsubarea");
        // Splitting "A, B,,C" yields [A, B, C], because blanks are trimmed and empty pieces
        // dropped.
        this.statusList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(strategyDy.getString("clearstatus"));
        this.keepMonth = ConvertUtils.toInteger(strategyDy.get("keepstrategy"));
        if (keepMonth == 0) {
            this.clear = false;
        }
        this.keepDay = (Integer) strategyDy.get("keepday");
    }

    private List<Long> getDynamicObjectMulBasedataIdList(DynamicObject strategyDy, String propKey) {
        return strategyDy.getDynamicObjectCollection(propKey)
                .stream().map(it -> it.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
    }

    /**
     * Leaves strategyDy null, which buildLogEntry handles by writing 0 as the strategy id.
     */
    DataClearStrategyBo() {
    }


    /**
     * Replaces each status that is a map key with all of its mapped values and keeps the others in
     * order; for example [A, B] with {A: [A1, A2]} becomes [A1, A2, B]. Must run before
     * getDataClearQFilter to affect the filter.
     */
    void convertStatus(Map<String, List<String>> statusConvertMap) {
        if (CollectionUtils.isEmpty(this.statusList)) {
            return;
        }

        List<String> convertedStatusList = Lists.newArrayListWithCapacity(AppConstants.INT_TEN);
        this.statusList.forEach(status -> {
            if (statusConvertMap.containsKey(status)) {
                convertedStatusList.addAll(statusConvertMap.get(status));
            } else {
                convertedStatusList.add(status);
            }
        });
        this.statusList = convertedStatusList;
    }

    /**
     * 生成清理的条件过滤器
     *
     * @return 清理条件过滤器
     */
    QFilter[] getDataClearQFilter(FieldConfigBo fieldConfigBo) {
        QFilter qFilter = this.buildKeepTimeQFilter(fieldConfigBo.getTimeField());

        // With no statuses, records of every status that pass the time filter match.
        if (!CollectionUtils.isEmpty(this.statusList)) {
            qFilter.and(new QFilter(fieldConfigBo.getStatusField(), "in", this.statusList));
        }

        if (qFilter == null) {
            return null;
        }
        return qFilter.toArray();
    }

    /**
     * Business areas and sub-areas are ANDed; returns null when neither list has entries, so
     * callers must handle a null result.
     */
    QFilter[] getAreaQFilter(FieldConfigBo fieldConfigBo) {
        QFilter qFilter = null;
        if (!CollectionUtils.isEmpty(this.bizAreaList)) {
            qFilter = new QFilter(fieldConfigBo.getBizAreaField(), "in", this.bizAreaList);
        }

        if (!CollectionUtils.isEmpty(this.bizSubAreaList)) {
            QFilter bizSubAreaQFilter = new QFilter(fieldConfigBo.getBizSubAreaField(), "in", this.bizSubAreaList);
            if (qFilter == null) {
                qFilter = bizSubAreaQFilter;
            } else {
                qFilter.and(bizSubAreaQFilter);
            }
        }
        if (qFilter == null) {
            return null;
        }
        return qFilter.toArray();
    }


    /**
     * 生成保留时间条件过滤器
     *
     * @param timeField 时间字段
     * @return 保留时间条件过滤器
     */
    private QFilter buildKeepTimeQFilter(String timeField) {
        // Only a positive month count uses months; with keepMonth 3, records timed at or before
        // three months ago match. Zero or negative falls through to keepDay, so keepMonth 0 with
        // keepDay 7 matches records at least seven days old.
        if (this.keepMonth > 0) {
            return new QFilter(timeField, "<=", DateUtils.addMonth(new Date(), 0 - this.keepMonth));
        }
        return new QFilter(timeField, "<=", DateUtils.addDay(new Date(), 0 - this.keepDay));
    }

    /**
     * 生成保存日志实体
     *
     * @param count 本次清理数量
     * @return 清理计划策略日志实体
     */
    DynamicObject buildLogEntry(Integer count, Integer seq) {
        // Builds a row for the log's entryentity, linking it to this strategy's primary key with
        // its clear count and sequence.
        DynamicObject dynamicObject = iDataClearLogEntityService.generateEmptyEntryDynamicObject("entryentity");
        dynamicObject.set("dtclrst", strategyDy == null ? 0L : strategyDy.getPkValue());
        dynamicObject.set("clearcount", count);
        dynamicObject.set("seq", seq);
        return dynamicObject;
    }

    public boolean isClear() {
        return clear;
    }
}
