/*
 * Runs one data-clear plan held in a DynamicObject. The constructor captures the plan's number,
 * its isclear flag, one DataClearStrategyBo per entryentity row, and the start time. startClear
 * returns at once for a disabled plan. Otherwise it takes a distributed lock named from the number
 * and runs the subclass's doClear in one transaction, then writes the log and the plan update in a
 * second. A failure inside doClear becomes an error log instead of propagating, while a busy lock
 * raises KDHricException.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearLogEntityService;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.IDataClear;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.InitDataClearConstants;
import kd.hrmp.hric.common.constants.InitDataClearLogConstants;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;
import kd.hrmp.hric.common.util.DateUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.TXHandleUtils;

/**
 * 数据清理抽象 Business Object
 *
 */
abstract class AbstractDataClearBo implements IDataClear, InitDataClearConstants, InitDataClearLogConstants {

    private static Log LOG = LogFactory.getLog(AbstractDataClearBo.class);
    /**
     * Formatted with the plan number, so CL_00004_S gives hric.dataClearLock_CL_00004_S. Two runs
     * of the same plan exclude each other, while different plans do not.
     */
    private static final String DLOCK_KEY = "hric.dataClearLock_%s";

    private IDataClearLogEntityService iDataClearLogEntityService;
    private IDataClearEntityService iDataClearEntityService;

    private String number;
    private boolean clear;
    private DynamicObject dy;
    private Date startTime;
    private Date endTime;

    private List<DataClearStrategyBo> dataClearStrategyBoList = Lists.newArrayListWithExpectedSize(AppConstants.LIST_SIZE);

    private boolean error;
    private String errorMsg;

    AbstractDataClearBo(DynamicObject dy) {
        this.iDataClearLogEntityService = ServiceFactory.getService(IDataClearLogEntityService.class);
        this.iDataClearEntityService = ServiceFactory.getService(IDataClearEntityService.class);
        this.dy = dy;
        // Start time is taken at construction, not when the lock is acquired. It is reused as the
        // log start, the cost base and latestexectime.
        this.startTime = new Date();
        this.clear = dy.getBoolean("isclear");
        this.number = dy.getString("number");
        this.initClearStrategy(dy);
    }

    private void initClearStrategy(DynamicObject dy) {
        dy
                .getDynamicObjectCollection("entryentity")
                .forEach(row -> this.dataClearStrategyBoList.add(new DataClearStrategyBo(row)));
    }

    @Override
    public void startClear() {
        if (!this.isClear()) {
            LOG.info("{} strategy is not clear", number);
            return;
        }
        LOG.info("data clear start, {}", getDataClearName());
        try (DLock dLock = DLock.create(getLockKey())) {
            // tryLock does not wait. If another run holds the lock for this number, this run fails
            // with TASK_PROCESSING_ERROR, and the try-with-resources closes the lock either way.
            if (dLock.tryLock()) {
                this.clear();
            } else {
                throw new KDHricException(HRICErrorEnum.TASK_PROCESSING_ERROR);
            }
        }
    }

    /**
     * 获取业务场景关联锁Key
     *
     * @return 锁Key
     */
    private String getLockKey() {
        return String.format(Locale.ROOT, DLOCK_KEY, this.number);
    }

    private void clear() {
        // The reference carries the result out of the first transaction's lambda into the second,
        // and it holds null when doClear failed.
        AtomicReference<Map<DataClearStrategyBo, Integer>> mapAtomicReference = new AtomicReference<>();
        TXHandleUtils.execTrans(() -> mapAtomicReference.set(this.execClear()));
        // Because execClear catches every Throwable, its lambda returns normally and this second
        // transaction still runs, so a failed clear is logged with status 0. latestexectime is
        // advanced only on success.
        TXHandleUtils.execTrans(() -> {
            this.saveLog(mapAtomicReference.get());
            if (!error) {
                dy.set("latestexectime", startTime);
                this.iDataClearEntityService.save(dy);
            }
        });
    }

    private Map<DataClearStrategyBo, Integer> execClear() {
        Map<DataClearStrategyBo, Integer> resultMap = null;
        try {
            resultMap = this.doClear();
        } catch (Throwable throwable) {
            LOG.error("data clear error", throwable);
            error = true;
            errorMsg = throwable.getMessage();
        }
        endTime = new Date();
        return resultMap;
    }

    private void saveLog(Map<DataClearStrategyBo, Integer> resultMap) {
        DynamicObject logDy = this.buildLogDy(resultMap);
        iDataClearLogEntityService.save(logDy);
    }

    private DynamicObject buildLogDy(Map<DataClearStrategyBo, Integer> resultMap) {
        DynamicObject logDy = iDataClearLogEntityService.generateEmptyDynamicObject();
        logDy.set("dtclr", dy.getPkValue());
        logDy.set("starttime", startTime);
        logDy.set("endtime", endTime);
        logDy.set("status", error ? "0" : "1");
        logDy.set("cost", DateUtils.getSubSecond(startTime, endTime));

        DynamicObjectCollection dynamicObjectCollection = logDy.getDynamicObjectCollection("entryentity");
        if (error) {
            HricDynamicObjectUtils.setBigText(logDy, "msg", errorMsg);
        } else {
            // Entries follow the strategy list order, and seq counts only strategies present in
            // the result. For example, with three strategies where only the first and third ran,
            // they get seq 1 and 2.
            int seq = 1;
            for (DataClearStrategyBo dataClearStrategyBo : dataClearStrategyBoList) {
                if (resultMap.containsKey(dataClearStrategyBo)) {
                    dynamicObjectCollection.add(dataClearStrategyBo.buildLogEntry(resultMap.get(dataClearStrategyBo), seq++));
                }
            }

            // Covers subclasses that have no entry rows but still return results: every result
            // entry is logged, in the map's iteration order.
            if (dataClearStrategyBoList.isEmpty() && !resultMap.isEmpty()) {
                for (Map.Entry<DataClearStrategyBo, Integer> entry : resultMap.entrySet()) {
                    dynamicObjectCollection.add(entry.getKey().buildLogEntry(entry.getValue(), seq++));
                }
            }
        }

        return logDy;
    }


    /**
     * 执行数据清理操作
     *
     * @return 各策略的清理数量
     */
    protected abstract Map<DataClearStrategyBo, Integer> doClear();

    /**
     * 获取字段配置
     *
     * @return 字段配置
     */
    protected abstract FieldConfigBo getFieldConfig();


    private boolean isClear() {
        return clear;
    }

    public List<DataClearStrategyBo> getDataClearStrategyBoList() {
        // Returns an immutable copy so callers cannot change the strategies this object iterates.
        return ImmutableList.copyOf(this.dataClearStrategyBoList);
    }

    /**
     * 获取清理计划名称
     *
     * @return 计划名称
     */
    protected String getDataClearName() {
        return dy.getString("name");
    }
}
