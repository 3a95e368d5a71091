/*
 * Runs attachment migration from a list page. OP_SYNC, OP_ZIP and OP_DI pass through
 * afterDoOperation, which checks the migration tool setup and the selected rows. Sync starts at
 * once, zip opens an upload dialog whose result arrives in closedCallBack, and DI asks for
 * confirmation, which arrives in confirmCallBack. Every path ends in start, which takes a lock in
 * HricCacheUtils keyed by the list's form id and holding the user name. startRun then calls the
 * configured IAnnexOpHandle, and showProgress caches the job parameters under a unique id and
 * opens the progress form; in this class the lock is released only when startRun throws.
 */
package kd.hrmp.hric.formplugin.web.annex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.id.ID;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hric.bussiness.annex.AnnexOpHandleFactory;
import kd.hrmp.hric.bussiness.annex.IAnnexOpHandle;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IMigrationToolDomainService;
import kd.hrmp.hric.bussiness.task.annex.AnnexInTask;
import kd.hrmp.hric.bussiness.task.annex.AnnexInTaskClick;
import kd.hrmp.hric.common.constants.AnnexConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;
import kd.hrmp.hric.common.util.AttachmentUtils;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;

/**
 * 附件迁移列表插件(hric_perheadpicinit、hric_contractinit): 按菜单入口参数annexinittype取迁移工具配置的实现类,
 * 同步人员数据、上传附件包引入或集成引入, 并打开引入进度页面
 */
public class AnnexListPlugin extends HRDataBaseList implements AnnexConstants {

    /**
     * The service is fetched once for each plugin instance.
     */
    private final IMigrationToolDomainService migrationToolDomainService =
        ServiceFactory.getService(IMigrationToolDomainService.class);

    /**
     * 同步人员数据直接执行; 附件包引入先上传附件包; 集成引入先确认
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // getMigrationTool shows its own error before returning null, and the row check runs only
        // after a tool is found.
        if (!Arrays.asList(OP_SYNC, OP_ZIP, OP_DI).contains(operateKey) || getMigrationTool() == null
            || !checkSelectedRows(operateKey)) {
            return;
        }
        if (HRStringUtils.equals(operateKey, OP_ZIP)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_UPLOAD);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id OP_ZIP routes the upload dialog's result to closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, OP_ZIP));
            getView().showForm(showParameter);
        } else if (HRStringUtils.equals(operateKey, OP_DI)) {
            // The answer comes back to confirmCallBack under the id OP_DI.
            getView().showConfirm(AnnexEnum.ANNEX_CONFIRM.get(), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(OP_DI, this));
        } else {
            // Sync needs no zip map.
            start(OP_SYNC, null);
        }
    }

    /**
     * 确认后开始集成引入
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer starts the DI import.
        if (HRStringUtils.equals(evt.getCallBackId(), OP_DI) && evt.getResult() == MessageBoxResult.Yes) {
            start(OP_DI, null);
        }
    }

    /**
     * 上传附件包后开始引入: 附件包解析不出文件时提示
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The upload dialog returns its URL-to-name map only on OK, so null means it was closed
        // without uploading.
        if (!HRStringUtils.equals(evt.getActionId(), OP_ZIP) || evt.getReturnData() == null) {
            return;
        }
        Map<String, String> zipParamMap = (Map<String, String>) evt.getReturnData();
        // analyzeZip must find at least one file in the uploaded packages, or nothing starts.
        if (CollectionUtils.isEmpty(AttachmentUtils.analyzeZip(zipParamMap))) {
            getView().showErrorNotification(AnnexEnum.UPLOAD_ERR_INFO.get());
            return;
        }
        start(OP_ZIP, zipParamMap);
    }

    private String getAnnexInitType() {
        return ConvertUtils.toString(getView().getFormShowParameter().getCustomParam(ANNEX_INIT_TYPE));
    }

    /**
     * 菜单入口参数对应的迁移工具配置, 未配置参数、找不到配置或实现类为空时提示并返回null
     */
    private DynamicObject getMigrationTool() {
        String annexInitType = getAnnexInitType();
        // Each of the three failures has its own message, and the last two include the type value.
        if (HRStringUtils.isEmpty(annexInitType)) {
            getView().showErrorNotification(AnnexEnum.MENU_ERROR_TIP.get());
            return null;
        }
        DynamicObject migrationTool = migrationToolDomainService.getAnnexInitTypeInfo(annexInitType);
        if (migrationTool == null) {
            getView().showErrorNotification(String.format(Locale.ROOT, AnnexEnum.CLICK_BTN_TIP.get(), annexInitType));
            return null;
        }
        if (HRStringUtils.isEmpty(migrationTool.getString("implementname"))) {
            getView().showErrorNotification(
                String.format(Locale.ROOT, AnnexEnum.IMPLEMENT_NAME_IS_EMPTY_TIP.get(), annexInitType));
            return null;
        }
        return migrationTool;
    }

    /**
     * 引入时不可选择初始化状态为成功的数据
     */
    private boolean checkSelectedRows(String operateKey) {
        Object[] pkIds = getSelectedRows().getPrimaryKeyValues();
        // Sync skips the check, and so does an empty selection.
        if (HRStringUtils.equals(operateKey, OP_SYNC) || pkIds.length == 0) {
            return true;
        }
        // Selecting three rows where one has initstatus A shows CHECK_BTN_INFO and returns false.
        QFilter filter = new QFilter("id", "in", pkIds).and(new QFilter("initstatus", "=", "A"));
        // The check runs on the entity behind the list's bill form.
        if (new HRBaseServiceHelper(((ListView) getView()).getBillFormId()).isExists(filter)) {
            getView().showErrorNotification(AnnexEnum.CHECK_BTN_INFO.get());
            return false;
        }
        return true;
    }

    /**
     * 占用当前页面的迁移锁后开始同步或引入; 未能开始时释放迁移锁
     */
    private void start(String operateKey, Map<String, String> zipParamMap) {
        // The tool is fetched again because zip and DI reach start in a later request than
        // afterDoOperation.
        DynamicObject migrationTool = getMigrationTool();
        if (migrationTool == null) {
            return;
        }
        String entityId = ((ListView) getView()).getBillFormId();
        // The lock value is the holder's user name, so a non-empty value blocks the start and is
        // shown in the message.
        String runningUser = HricCacheUtils.get(entityId, String.class);
        if (HRStringUtils.isNotEmpty(runningUser)) {
            getView().showErrorNotification(String.format(Locale.ROOT, AnnexEnum.MUTEX_TIP.get(), runningUser));
            return;
        }
        HricCacheUtils.put(entityId, RequestContext.get().getUserName());
        try {
            startRun(operateKey, zipParamMap, migrationTool, entityId);
        } catch (RuntimeException e) {
            // 未开始执行时释放迁移锁, 否则它再无人释放
            HricCacheUtils.remove(entityId);
            // Rethrowing lets the error still reach the caller after the lock is freed.
            throw e;
        }
    }

    /**
     * 清除终止标记, 生成批次号并通过实现类开始同步或引入, 缓存进度页面参数后打开进度页面(由它执行后台作业, 结束时释放迁移锁)
     */
    private void startRun(String operateKey, Map<String, String> zipParamMap, DynamicObject migrationTool,
                          String entityId) {
        String annexInitType = getAnnexInitType();
        // The removed cache entry is keyed by the annex init type value itself.
        HricCacheUtils.remove(annexInitType);
        String implementName = migrationTool.getString("implementname");
        IAnnexOpHandle annexOpHandle = AnnexOpHandleFactory.getService(implementName);
        // One generated id serves as the batch number and as the suffix of the cache unique id.
        long batchNumber = ID.genLongId();
        boolean sync = HRStringUtils.equals(operateKey, OP_SYNC);
        Map<String, Object> params = new HashMap<>();
        params.put(ANNEX_INIT_TYPE, annexInitType);
        params.put("curoperatepage", entityId);
        params.put("implementname", implementName);
        params.put("operatebtn", operateKey);
        // The failed-rows panel flag is false for sync and true for both imports.
        params.put("failedflexpanelap", !sync);
        // Plain concatenation: entity "hric_contractinit" with batch 123 gives
        // "hric_contractinit123".
        params.put(CACHE_UNIQUE_ID, entityId + batchNumber);
        if (sync) {
            // Sync stores the batch under "batchnumber", while imports use "migratebatchnumber".
            params.put("initway", "all");
            params.put("batchnumber", batchNumber);
            params.put("count", getPersonTotal(migrationTool));
            params.put("progresstip", AnnexEnum.SYNC_PERSON_TIP.get());
            annexOpHandle.handlePersonSync(annexInitType, batchNumber, null);
        } else {
            Object[] pkIds = getSelectedRows().getPrimaryKeyValues();
            params.put("initway", "part");
            params.put("migratebatchnumber", batchNumber);
            params.put("progresstip", String.format(Locale.ROOT, AnnexEnum.PREGRESS_TIP.get(),
                MetadataServiceHelper.getDataEntityType(entityId).getDisplayName().getLocaleValue()));
            // The handler map is copied here, so zipparammap and pkids reach the handler but not
            // the cached progress parameters.
            Map<String, Object> handleParams = new HashMap<>(params);
            if (HRStringUtils.equals(operateKey, OP_ZIP)) {
                List<Long> pkIdList = new ArrayList<>();
                Arrays.stream(pkIds).forEach(pkId -> pkIdList.add((Long) pkId));
                // With rows selected, the count is their number; with none, it is the number of
                // ids matched to identifiers read from the zip by uniquefield, e.g. 40 matches
                // give 40.
                int count = pkIds.length > 0 ? pkIds.length
                    : annexOpHandle.getIdsByNumbers(AttachmentUtils.getIdsByZip(zipParamMap, entityId,
                        migrationTool.getString("uniquefield"))).size();
                params.put("count", count);
                handleParams.put("count", count);
                handleParams.put("zipparammap", zipParamMap);
                handleParams.put("pkids", pkIdList);
                annexOpHandle.handleAnnexImporotByZip(handleParams);
            } else {
                // DI with no selection counts every record the handler reports as failed or
                // waiting.
                int count = pkIds.length > 0 ? pkIds.length : annexOpHandle.getFailAndWaitTotal();
                params.put("count", count);
                handleParams.put("count", count);
                if (pkIds.length > 0) {
                    // Selected keys are passed as a set, and only when there are some.
                    handleParams.put("pkids", new HashSet<>(Arrays.asList(pkIds)));
                }
                annexOpHandle.handleAnnexImporotByDi(handleParams);
            }
        }
        showProgress(params, sync);
    }

    /**
     * 人员同步的总数: 迁移工具配置的人员接口提供的数据(按编号去重), 同步进度按此计算
     */
    private int getPersonTotal(DynamicObject migrationTool) {
        // personapi must split on "_" into at least four parts, which become the first four
        // arguments of invokeBizService.
        String[] api = migrationTool.getString("personapi").split("_");
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService(api[0], api[1], api[2],
            api[3], new Object[]{1, Integer.MAX_VALUE});
        Object data = result.get("data");
        // data is either the list itself or a map whose own "data" entry holds the list.
        if (data instanceof Map) {
            // 合同接口的数据在data.data中
            data = ((Map<String, Object>) data).get("data");
        }
        if (data == null) {
            return 0;
        }
        // Rows are counted by distinct number: numbers 001, 001 and 002 count as 2.
        return (int) ((List<Map<String, Object>>) data).stream().map(it -> it.get("number")).distinct().count();
    }

    /**
     * 把作业信息和参数写入应用缓存, 打开进度页面(由它派发后台作业)
     */
    private void showProgress(Map<String, Object> params, boolean sync) {
        String caption = sync ? AnnexEnum.ANNEX_DATA_IN.get() : AnnexEnum.ANNEX_IN.get();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hric");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(caption);
        // Each run gets a random job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(AnnexInTask.class.getName());
        jobInfo.setParams(new HashMap<>(params));
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName(AnnexInTaskClick.class.getName());
        // The root and parent page ids tie the job form to this list page.
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(getView().getPageId());
        String cacheUniqueId = params.get(CACHE_UNIQUE_ID).toString();
        // The job form JSON is stored under the entity id key, e.g. params["hric_contractinit"].
        // It must be added before the map is serialized on the next line, and setParams already
        // took a copy without it.
        params.put(params.get("curoperatepage").toString(), SerializationUtils.toJsonString(jobFormInfo));
        // The progress form receives only the unique id and reads everything else from this cached
        // JSON.
        HricCacheUtils.put(cacheUniqueId, SerializationUtils.toJsonString(params));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_PROGRESS);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(CACHE_UNIQUE_ID, cacheUniqueId);
        getView().showForm(showParameter);
    }
}
