/*
 * Persists async tasks in hric_asynctask and runs waiting ones on the common executor from
 * ThreadPoolFactory. createTaskAndSave writes a task with status 10 and its params as JSON big
 * text. startJob submits one background job that queries the waiting tasks (all of them, or a
 * single id) and processes them one after another. For each task, execute saves status 30 with a
 * start time, dispatches on the tasktype scene id, then saves status 20 or 40, an end time and the
 * params JSON. Before saving, the params may gain errorMsg or generateKey.
 */
package kd.hrmp.hric.bussiness.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IInitTemplateDomainService;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;
import kd.hrmp.hric.common.constants.AsyncTaskSceneConstants;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 异步任务（hric_asynctask）服务类：创建异步任务，并在后台执行待执行的任务
 * <p>
 * 场景：消息通知（发送参数 messageParams 中的消息）、缓存表生成（按对象编码即缓存表标识生成缓存表，
 * 成功后在参数中记下模板的生成 key：generateKey）。
 */
public class AsyncTaskServiceHelper {

    private static final Log LOG = LogFactory.getLog(AsyncTaskServiceHelper.class);

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hric_asynctask");

    private static final HRBaseServiceHelper TEMPLATE_HELPER = new HRBaseServiceHelper("hric_initinducttp");

    /**
     * 状态：待执行
     */
    public static final String STATUS_WAITING = "10";

    /**
     * 状态：执行成功
     */
    public static final String STATUS_SUCCESS = "20";

    /**
     * 状态：执行中
     */
    public static final String STATUS_RUNNING = "30";

    /**
     * 状态：执行失败
     */
    public static final String STATUS_FAILED = "40";

    /**
     * 参数：缓存表生成 key
     */
    public static final String PARAM_GENERATE_KEY = "generateKey";

    /**
     * 参数：失败信息
     */
    public static final String PARAM_ERROR = "errorMsg";

    /**
     * Params are written with HricDynamicObjectUtils.setBigText under this name and read back from
     * the field named this plus "_tag". The two names must stay in step.
     */
    private static final String FIELD_PARAMS = "params";

    /**
     * 创建并保存一个待执行的异步任务
     *
     * @param params 任务参数
     * @param objNumber 对象编码（缓存表生成时为缓存表标识）
     * @param objName 对象名称
     * @param sceneId 场景id
     * @return 保存后的异步任务
     */
    public static DynamicObject createTaskAndSave(Map<String, String> params, String objNumber, String objName,
                                                  Long sceneId) {
        DynamicObject asyncTask = SERVICE_HELPER.generateEmptyDynamicObject();
        asyncTask.set("objnumber", objNumber);
        asyncTask.set("objname", objName);
        asyncTask.set("tasktype", sceneId);
        asyncTask.set("status", STATUS_WAITING);
        // The creator is taken from the current RequestContext, so this method must be called on a
        // thread that has one.
        asyncTask.set("creator", RequestContext.get().getCurrUserId());
        asyncTask.set("createtime", new Date());
        HricDynamicObjectUtils.setBigText(asyncTask, FIELD_PARAMS, JSON.toJSONString(params));
        SERVICE_HELPER.saveOne(asyncTask);
        return asyncTask;
    }

    /**
     * 在后台执行所有待执行的异步任务
     */
    public static void startJob() {
        // Every task still at status 10 is run, one after another, inside a single background job.
        submit(new QFilter[] {new QFilter("status", "=", STATUS_WAITING)});
    }

    /**
     * 在后台执行一个待执行的异步任务
     *
     * @param asyncTaskId 异步任务id
     */
    public static void startJob(Long asyncTaskId) {
        // A null or 0 id is logged and ignored. The status filter means a task that is already
        // running or finished is not run again.
        if (asyncTaskId == null || asyncTaskId == 0L) {
            LOG.warn("[HRIC] no async task to start");
            return;
        }
        submit(new QFilter[] {new QFilter("id", "=", asyncTaskId), new QFilter("status", "=", STATUS_WAITING)});
    }

    private static void submit(QFilter[] filters) {
        // The context is captured on the calling thread and set on the pool thread before any
        // query runs. The task queries, the saves and the creator lookups in the scenes therefore
        // run under the caller's request context.
        RequestContext context = RequestContext.get();
        ThreadPoolFactory.getCommonExecutor().submit(() -> {
            RequestContext.set(context);
            for (DynamicObject asyncTask : SERVICE_HELPER.query(filters)) {
                execute(asyncTask);
            }
        });
    }

    /**
     * 执行一个异步任务并保存其状态、起止时间和结果
     */
    private static void execute(DynamicObject asyncTask) {
        // Status 30 and the start time are saved before the scene runs, so the task already shows
        // as running during long work.
        asyncTask.set("status", STATUS_RUNNING);
        asyncTask.set("starttime", new Date());
        SERVICE_HELPER.updateOne(asyncTask);
        JSONObject params = parseParams(asyncTask.getString(FIELD_PARAMS + "_tag"));
        boolean success;
        try {
            success = executeScene(asyncTask, params);
        } catch (RuntimeException ex) {
            LOG.error("[HRIC] async task {} failed", asyncTask.getPkValue(), ex);
            params.put(PARAM_ERROR, ex.getMessage());
            success = false;
        }
        asyncTask.set("status", success ? STATUS_SUCCESS : STATUS_FAILED);
        asyncTask.set("endtime", new Date());
        // The params are rewritten because the scene or the catch block may have added errorMsg or
        // generateKey.
        HricDynamicObjectUtils.setBigText(asyncTask, FIELD_PARAMS, params.toJSONString());
        SERVICE_HELPER.updateOne(asyncTask);
    }

    private static boolean executeScene(DynamicObject asyncTask, JSONObject params) {
        long sceneId = asyncTask.getLong("tasktype");
        if (AsyncTaskSceneConstants.SCENE_MESSAGE_NOTICE == sceneId) {
            // Message notice counts as success whatever number of messages was sent; the count is
            // only logged.
            int count = MessageSendServiceHelper.sendMessages(params.getString(MessageSendServiceHelper.MESSAGE_PARAMS));
            LOG.info("[HRIC] async task {} sent {} messages", asyncTask.getPkValue(), count);
            return true;
        }
        if (AsyncTaskSceneConstants.SCENE_MIDTABLE_GENERATE == sceneId) {
            return generateMidTable(asyncTask.getString("objnumber"), params);
        }
        // Any scene id other than the two constants marks the task failed, with errorMsg "unknown
        // scene <id>".
        params.put(PARAM_ERROR, "unknown scene " + sceneId);
        return false;
    }

    /**
     * 生成缓存表：按缓存表标识找到引入模板并生成，成功后生成引入模板并记下模板的生成 key
     */
    private static boolean generateMidTable(String midTableNumber, JSONObject params) {
        DynamicObject[] templates = TEMPLATE_HELPER.query(
                new QFilter[] {new QFilter("intermediatetable", "=", midTableNumber)});
        // The template is found by its intermediatetable field equalling the middle table number
        // stored as the task's objnumber. If no template matches, the task fails without
        // generating anything.
        if (templates.length == 0) {
            params.put(PARAM_ERROR, "no import template of middle table " + midTableNumber);
            return false;
        }
        // When several templates share the middle table, only the first row returned is used.
        DynamicObject template = templates[0];
        List<String> errors = ServiceFactory.getService(IMidTableDomainService.class).generate(template);
        // A null or empty error list counts as success. Otherwise the errors are joined with ";",
        // e.g. ["a", "b"] becomes "a;b", and the task fails before any import template is
        // generated.
        if (errors != null && !errors.isEmpty()) {
            params.put(PARAM_ERROR, String.join(";", errors));
            return false;
        }
        // The order is: generate the middle table, then the import template, then look up the key.
        // The key is read by middle table number, and an absent entry leaves generateKey null.
        new InitTemplateServiceHelper().generateInitImportTemplate(template);
        Map<String, String> keyMap = ServiceFactory.getService(IInitTemplateDomainService.class)
                .getGenerateFieldTemplateKeyByDyc(Lists.newArrayList(template));
        params.put(PARAM_GENERATE_KEY, keyMap.get(midTableNumber));
        return true;
    }

    private static JSONObject parseParams(String json) {
        // A null or blank text gives an empty object, so execute can always add keys to it.
        if (json == null || json.trim().isEmpty()) {
            return new JSONObject();
        }
        JSONObject params = JSON.parseObject(json);
        // When the stored text parses to null, for example the JSON literal null, an empty object
        // is used instead.
        return params == null ? new JSONObject() : params;
    }
}
