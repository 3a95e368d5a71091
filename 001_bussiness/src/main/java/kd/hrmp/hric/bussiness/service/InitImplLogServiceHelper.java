/*
 * Finds, creates and updates initialization implementation logs in hric_initimpllog, keyed by an
 * implementation item id and a plan id taken from a task object. saveInitItemLog looks up the log
 * for that pair and either inserts a new one or refreshes its date and operator. Repeated runs
 * therefore reuse one record per pair.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class InitImplLogServiceHelper {
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_initimpllog");

    public static Object saveInitImplLog(DynamicObject dys) {
        return serviceHelper.saveOne(dys);
    }

    public static DynamicObject getImplLogByPlanAndImpl(DynamicObject task) {
        // The task must hold non-null implitemrel and belongplan references; both ids must match
        // for a log to be found.
        QFilter qFilter = (new QFilter("initimplid", "=", task.getDynamicObject("implitemrel").getLong("id"))).and(new QFilter("initplanid", "=", task.getDynamicObject("belongplan").getLong("id")));
        return serviceHelper.loadDynamicObject(qFilter);
    }

    public static DynamicObject getImplLogById(long pkId) {
        return serviceHelper.loadDynamicObject(new QFilter("id", "=", pkId));
    }


    /**
     * Records the current user and time for this task's item/plan pair.
     */
    public static void saveInitItemLog(DynamicObject task){
        DynamicObject logObject = InitImplLogServiceHelper.getImplLogByPlanAndImpl(task);
        if(null==logObject){
            // 不存在日志时新建
            DynamicObject initImplLog = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_initimpllog"));
            initImplLog.set("initimplid", task.getDynamicObject("implitemrel").getLong("id"));
            initImplLog.set("initdate", new Date());
            initImplLog.set("initplanid", task.getDynamicObject("belongplan").getLong("id"));
            // The logged-in user is stored as the operator.
            initImplLog.set("userfield", UserServiceHelper.getCurrentUserId());
            InitImplLogServiceHelper.saveInitImplLog(initImplLog);
        }else {
            // 已存在日志时更新初始化时间和操作人
            logObject.set("initdate", new Date());
            logObject.set("userfield", UserServiceHelper.getCurrentUserId());
            InitImplLogServiceHelper.saveInitImplLog(logObject);
        }
    }
}
