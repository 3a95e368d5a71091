/*
 * Deletes rows from intermediate tables under each data-clear strategy and adds up the deleted
 * rows per strategy. doClear walks the strategies in order and skips those not marked for
 * clearing. For each remaining strategy, it asks the template service for the table numbers in the
 * strategy's area scope, then clears each table that has metadata, using the strategy's row
 * filter. Both the scope filter and the row filter are built from one field configuration, which
 * names the group, sub-area, init-status and modify-date fields.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IInitMetadataEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;

public class MidTableDataClearBo extends AbstractDataClearBo {
    private static Log LOG = LogFactory.getLog(MidTableDataClearBo.class);
    private IInitTempEntityService iInitTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);
    private IMidTableDomainService iMidTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);
    private IInitMetadataEntityService iInitMetadataEntityService = ServiceFactory.getService(IInitMetadataEntityService.class);
    /**
     * Field names passed to each strategy when it builds its area filter and its row filter.
     */
    private static final FieldConfigBo FIELD_CONFIG_BO = new FieldConfigBo("group", "bizsubarea", "initstatus", "hricmodifydate");

    public MidTableDataClearBo(DynamicObject dy) {
        super(dy);
    }

    @Override
    protected Map<DataClearStrategyBo, Integer> doClear() {
        Map<DataClearStrategyBo, Integer> map = Maps.newHashMap();
        int index = 1;
        for (DataClearStrategyBo dataClearStrategyBo : getDataClearStrategyBoList()) {
            // index only numbers the log lines, and it also advances for strategies that are
            // skipped.
            LOG.info("strategy start, index = {}", index++);
            if (dataClearStrategyBo.isClear()) {
                //可以进行数据清理的中间表名称列表
                List<String> midTableNumberList = iInitTempEntityService.getMidTableNumberListByQFilter(dataClearStrategyBo.getAreaQFilter(getFieldConfig()));
                // Each strategy queries its tables on its own, so a table in scope for several
                // strategies is cleared once per strategy.
                midTableNumberList.forEach(midTableNumber ->  clearMidTableData(map, dataClearStrategyBo, midTableNumber));
            }
        }
        return map;
    }

    private void clearMidTableData(Map<DataClearStrategyBo, Integer> map, DataClearStrategyBo dataClearStrategyBo, String midTableNumber) {
        // A table with no metadata adds nothing to the map, so a strategy whose tables all lack
        // metadata gets no entry at all.
        if (iInitMetadataEntityService.isNotExists(midTableNumber)) {
            LOG.warn("midTableNumber {} not exists, no need clear data", midTableNumber);
            return;
        }
        // Counts add up across the tables of one strategy. For example, 5 rows and then 3 rows
        // under the same strategy store 8.
        Integer count = map.getOrDefault(dataClearStrategyBo, 0);
        Integer clearCount = iMidTableDomainService.clearData(midTableNumber, dataClearStrategyBo.getDataClearQFilter(getFieldConfig()));
        LOG.info("clear {} data, clear size {}", midTableNumber, clearCount);
        map.put(dataClearStrategyBo, count + clearCount);
    }

    @Override
    protected FieldConfigBo getFieldConfig() {
        return FIELD_CONFIG_BO;
    }
}
