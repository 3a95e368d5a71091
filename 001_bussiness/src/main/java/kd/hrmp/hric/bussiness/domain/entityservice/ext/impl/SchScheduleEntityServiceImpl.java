/*
 * Reads schedule task descriptions and starts the middle-table auto-generation task only when the
 * reported HR industry version differs from the last recorded one. The recorded version lives in a
 * static cache and in version-record rows. The cache is checked without a lock first. A
 * distributed lock then ensures only the node that wins it inserts the new record and reports a
 * change. Generation runs asynchronously on a shared thread pool.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext.impl;

import com.google.common.collect.Maps;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.ISchScheduleEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IVerRecordEntityService;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;
import kd.hrmp.hric.bussiness.task.MidTableAutoGenerateTask;
import kd.hrmp.hric.common.util.HricObjectUtils;

public class SchScheduleEntityServiceImpl extends AbstractBaseEntityService implements ISchScheduleEntityService {

    /**
     * One field name serves as both the selected column and the key read back.
     */
    private final String TXT_DESC = "txtdesc";

    private static Log LOG = LogFactory.getLog(SchScheduleEntityServiceImpl.class);

    private static String HRMP_HRIC_VER_RECORD = "hrmp.hric.verrecord";

    /**
     * JVM-wide cache of the last recorded version, shared by all instances. It is null until it is
     * loaded from the record table or set by insertVerRecord.
     */
    private static String hrVersion = null;

    private IVerRecordEntityService iVerRecordEntityService = ServiceFactory.getService(IVerRecordEntityService.class);

    public SchScheduleEntityServiceImpl() {
        super("sch_schedule");
    }

    @Override
    public String getTxtDescByNumber(String number) {
        // Returns an empty string both when no row matches the number and when its description is
        // empty, so callers never receive null.
        DynamicObject dyn = queryOne(TXT_DESC, new QFilter[]{new QFilter("number", "=", number)});
        if (null == dyn) {
            return "";
        }
        if (HRStringUtils.isEmpty(dyn.getString(TXT_DESC))) {
            return "";
        }
        return dyn.getString(TXT_DESC);
    }

    @Override
    public void executeMiddleJob() {
        //当版本变更时再触发调度
        if (!isVersionChanged()) {
            return;
        }
        // The task runs on a pool thread, so this method returns before generation finishes.
        ThreadPoolFactory.getCommonExecutor().execute(() -> new MidTableAutoGenerateTask().execute(null, Maps.newHashMapWithExpectedSize(16)));
    }

    /**
     * Example: cache null, newest record "V1", current "V2". The record is loaded into the cache,
     * "V2" is inserted and true is returned. On the next call, the unlocked comparison returns
     * false at once.
     */
    private boolean isVersionChanged() {
        IndustryVersionInfo versionInfo = IndustryVersionServiceHelper.getVersion("constellation_hr", "kingdee");
        // With no version info there is nothing to compare, so no job is triggered.
        if (versionInfo == null) {
            LOG.info("do not get hrVersion!");
            return false;
        }
        String currentVersion = versionInfo.getVersion();
        if (HRStringUtils.equals(hrVersion, currentVersion)) {
            return false;
        }

        // tryLock does not wait: a node that misses the lock returns false rather than racing to
        // insert a duplicate record. Try-with-resources releases the lock on every return path.
        try (DLock dLock = DLock.create(HRMP_HRIC_VER_RECORD)) {
            if (!dLock.tryLock()) {
                LOG.warn("user do not get lock");
                return false;
            }
            if (HRStringUtils.isEmpty(hrVersion)) {
                // Takes the newest record by creation time as the last known version when the
                // cache is empty, for example after a restart.
                DynamicObject verRecord = iVerRecordEntityService.queryOne("hrversion", null, "createtime desc");
                //首次启动
                if (HricObjectUtils.isEmpty(verRecord)) {
                    insertVerRecord(currentVersion);
                    LOG.info("first startup hrVersion: {}", currentVersion);
                    return true;
                }
                hrVersion = verRecord.getString("hrversion");
                LOG.info("hrVersion reset cache: {}", hrVersion);
            }

            //缓存内版本与当前相同，不需要升级
            if (HRStringUtils.equals(hrVersion, currentVersion)) {
                return false;
            }

            LOG.info("hrVersion upgrade,upgrade_before_version:{},upgrade_after_version:{}", hrVersion, currentVersion);

            insertVerRecord(currentVersion);

            return true;
        }
    }

    private void insertVerRecord(String currentVersion) {
        // Saves the new record before updating the cache, so later calls in this JVM short-circuit
        // at the unlocked check.
        DynamicObject verRecord = iVerRecordEntityService.generateEmptyDynamicObject();
        verRecord.set("hrversion", currentVersion);
        verRecord.set("createtime", new Date());
        iVerRecordEntityService.save(verRecord);
        LOG.info("version upgrade, insert new version record into t_hric_verrecord!");
        hrVersion = currentVersion;
    }


}
