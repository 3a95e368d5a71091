/*
 * Clears async-task records for one business scene. The subclass supplies the scene filter, and
 * each enabled clear strategy adds its own conditions on the status and starttime fields. doClear
 * runs one deleteByFilter per enabled strategy and returns the deleted count keyed by that
 * strategy, which the base class then writes to the clear log.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitAsyncTaskEntityService;

/**
 * 异步任务清理抽象实现
 *
 */
abstract class AbstractAsyncTaskDataClearBo extends AbstractDataClearBo {

    private static Log LOG = LogFactory.getLog(AbstractAsyncTaskDataClearBo.class);

    private IInitAsyncTaskEntityService iInitAsyncTaskEntityService;

    private static final FieldConfigBo FIELD_CONFIG_BO = new FieldConfigBo("status", "starttime");
    /**
     * Passed to each enabled strategy before its filter is built. It pairs status key 0 with codes
     * 10, 30 and 40, and key 1 with code 20.
     */
    private static final Map<String, List<String>> STATUS_MAPPING = ImmutableMap.of("0", ImmutableList.of("10", "30", "40"), "1", ImmutableList.of("20"));


    AbstractAsyncTaskDataClearBo(DynamicObject dy) {
        super(dy);
        this.iInitAsyncTaskEntityService = ServiceFactory.getService(IInitAsyncTaskEntityService.class);
    }

    @Override
    protected Map<DataClearStrategyBo, Integer> doClear() {
        Map<DataClearStrategyBo, Integer> map = Maps.newHashMap();
        for (DataClearStrategyBo dataClearStrategyBo : getDataClearStrategyBoList()) {
            // Disabled strategies are skipped and left out of the result map, so they get no log
            // entry.
            if (dataClearStrategyBo.isClear()) {
                dataClearStrategyBo.convertStatus(STATUS_MAPPING);
                map.put(dataClearStrategyBo, iInitAsyncTaskEntityService.deleteByFilter(getDeleteQFilter(dataClearStrategyBo)));
            }
        }
        return map;
    }

    private QFilter[] getDeleteQFilter(DataClearStrategyBo dataClearStrategyBo) {
        QFilter qFilter = getSceneQFilter();

        //其他条件
        QFilter[] dataClearQFilters = dataClearStrategyBo.getDataClearQFilter(getFieldConfig());
        // Lists.asList puts the scene filter first and then the strategy's filters, so every
        // delete is confined to the scene.
        List<QFilter> qFilterList = Lists.asList(qFilter, dataClearQFilters);
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * 获取业务场景条件
     *
     * @return 业务场景条件
     */
    protected abstract QFilter getSceneQFilter();

    @Override
    protected FieldConfigBo getFieldConfig() {
        return FIELD_CONFIG_BO;
    }
}
