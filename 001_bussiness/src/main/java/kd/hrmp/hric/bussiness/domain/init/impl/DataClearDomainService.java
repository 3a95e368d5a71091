/*
 * Runs data-clear schemes, removes the logs that belong to entries dropped from a scheme, and
 * turns clear-strategy ids into display messages. The clear(List), clearAll and single-object
 * clear methods all end in one DataClearFactory strategy per scheme, which does the actual
 * clearing. Strategy messages are cached per thread in THREAD_LOCAL; getDataClearStrategy fills
 * this cache and clearStrategyCache empties it, so callers that build many messages on one thread
 * should call clearStrategyCache when they finish.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.ISchScheduleEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntryEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearStrategyEntityService;
import kd.hrmp.hric.bussiness.domain.init.IDataClearDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.DataClearFactory;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.DataClearStrategyMsgFactory;
import kd.hrmp.hric.common.constants.AppConstants;

public class DataClearDomainService implements IDataClearDomainService {
    private static final Log LOG = LogFactory.getLog(DataClearDomainService.class);

    private final IDataClearEntityService iDataClearEntityService;
    private final IDataClearStrategyEntityService iDataClearStrategyEntityService;

    /**
     * Per-thread cache from strategy id to its built message, created lazily by
     * getDataClearStrategy; it stays attached to the thread until clearStrategyCache removes it.
     */
    private static final ThreadLocal<Map<Long, String>> THREAD_LOCAL = new ThreadLocal<>();
    private final IDataClearLogEntityService iDataClearLogEntityService;
    private final IDataClearLogEntryEntityService iDataClearLogEntryEntityService;
    private final ISchScheduleEntityService iSchScheduleEntityService;

    private final String SCH_NUMBER ="hric_dataclear_SKDP_S";

    public DataClearDomainService() {
        this.iDataClearEntityService = ServiceFactory.getService(IDataClearEntityService.class);
        this.iDataClearStrategyEntityService = ServiceFactory.getService(IDataClearStrategyEntityService.class);
        this.iDataClearLogEntityService = ServiceFactory.getService(IDataClearLogEntityService.class);
        this.iDataClearLogEntryEntityService = ServiceFactory.getService(IDataClearLogEntryEntityService.class);
        this.iSchScheduleEntityService = ServiceFactory.getService(ISchScheduleEntityService.class);
    }

    @Override
    public void clear(DynamicObject dataClearObj) {
        // The factory picks the clear implementation from the scheme object itself, so this method
        // holds no scheme-specific logic.
        DataClearFactory.get(dataClearObj).startClear();
    }

    @Override
    public void clear(List<Long> dataClearIdList) {
        doClear(iDataClearEntityService.listByIdList(dataClearIdList));
    }

    @Override
    public void clearAll() {
        doClear(iDataClearEntityService.listAll());
    }

    @Override
    public void deleteDataClearLog(DynamicObject entryEntity) {
        // 原数据实体
        DynamicObject dataClear = this.iDataClearEntityService.getDataById("entryentity.id",
                entryEntity.getLong("id"));
        // 清理计划实体ID映射
        Map<Long, DynamicObject> dataClearMap =
                entryEntity.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(it ->
                        it.getLong("id"), Function.identity()));
        // 待删除的id集合
        List<Long> idList = new ArrayList<>(AppConstants.LIST_SIZE);
        // An entry counts as removed when it exists on the stored scheme but not on the incoming
        // one, e.g. stored ids {1,2,3} and incoming ids {1,3} give idList [2]. Collectors.toMap
        // above throws if the incoming entries repeat an id.
        dataClear.getDynamicObjectCollection("entryentity").forEach(it -> {
            if (!dataClearMap.containsKey(it.getLong("id"))) {
                idList.add(it.getLong("id"));
            }
        });
        // Nothing was removed, so no log rows are touched.
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        // 删除清理计划日志
        this.iDataClearLogEntryEntityService.deleteByDataClearEntryIdList(idList);
        // 删除清理日志
        DynamicObject[] dynamicObjects = this.iDataClearLogEntityService.queryByDataClearId(dataClear.getLong("id"));
        // The scheme has no clear logs, so there is nothing further to prune.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        List<Long> logIdList = new ArrayList<>(dynamicObjects.length);
        // 过滤出分录没有的数据
        Arrays.stream(dynamicObjects).forEach(it -> {
            // Only whole logs whose entry collection is empty are deleted. A log that still has
            // entries for surviving scheme entries is kept.
            if (CollectionUtils.isEmpty(it.getDynamicObjectCollection("entryentity"))) {
                logIdList.add(it.getLong("id"));
            }
        });
        if (CollectionUtils.isEmpty(logIdList)) {
            return;
        }
        this.iDataClearLogEntityService.deleteLogByEntryEntityIdList(logIdList);
    }

    @Override
    public String getSchTxtDesc() {
        return iSchScheduleEntityService.getTxtDescByNumber(SCH_NUMBER);
    }

    /**
     * A null list is logged and skipped. An empty list simply clears nothing. Schemes are cleared
     * in list order, and an exception from one stops the rest.
     */
    private void doClear(List<DynamicObject> dataClearDynList) {
        if (dataClearDynList == null) {
            LOG.info("clear schema is empty");
            return;
        }
        for (DynamicObject dataClear : dataClearDynList) {
            clear(dataClear);
        }
    }

    @Override
    public String getDataClearStrategy(Long id) {
        // Creates the cache on first use in this thread and stores it back, so later calls on the
        // same thread see the same map.
        Map<Long, String> strategyMessageMap = THREAD_LOCAL.get();
        if (strategyMessageMap == null) {
            strategyMessageMap = Maps.newHashMap();
            THREAD_LOCAL.set(strategyMessageMap);
        }
        // Only a non-empty cached message counts as a hit, so an id whose message is null or empty
        // is queried and rebuilt on every call.
        if (HRStringUtils.isNotEmpty(strategyMessageMap.get(id))) {
            return strategyMessageMap.get(id);
        }
        DynamicObject dynamicObject = this.iDataClearStrategyEntityService.queryById(id);
        // The message builder is chosen from the loaded strategy object, and its result is cached
        // under the requested id.
        strategyMessageMap.put(id, DataClearStrategyMsgFactory.get(dynamicObject).buildMsg());
        return strategyMessageMap.get(id);
    }

    @Override
    public void clearStrategyCache() {
        THREAD_LOCAL.remove();
    }

}
