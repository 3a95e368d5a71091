/*
 * Creates and maintains the intermediate tables used for data initialization. It generates a table
 * and its metadata, deletes rows by filter, and updates validated status through a handler. It
 * also checks and then saves rows pushed in through the open API, reads rows for an exec task and
 * checks the statuses of given rows. On the API path, syncMidTableValidate holds the checks that
 * syncMidTableData does not repeat, such as the source system existing and the row count limit.
 * Every method uses the same entity services, fetched once per instance from ServiceFactory.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IExecTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IMidTableEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.ISourceSysEntityService;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MidTableGenerate;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.task.handle.ChangeValidatedStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.constants.msg.MidTableMsgEnum;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.openapi.ApiErrorCodeCustom;

import org.apache.commons.lang3.StringUtils;

/**
 * 中间表生成
 */
public class MidTableDomainServiceImpl implements IMidTableDomainService {
    /**
     * Logger for this class; shown code uses it only when an exec task lookup finds nothing.
     */
    private static Log LOG = LogFactory.getLog(MidTableDomainServiceImpl.class);
    private final IInitTempEntityService initTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);
    private final IInitTaskEntityService initTaskEntityService = ServiceFactory.getService(IInitTaskEntityService.class);
    private final IInitPlanEntityService initPlanEntityService = ServiceFactory.getService(IInitPlanEntityService.class);
    private final IMidTableEntityService iMidTableEntityService = ServiceFactory.getService(IMidTableEntityService.class);
    private final IExecTaskEntityService iExecTaskEntityService = ServiceFactory.getService(IExecTaskEntityService.class);
    private final ISourceSysEntityService iSourceSysEntityService = ServiceFactory.getService(ISourceSysEntityService.class);
    /**
     * Row statuses counted as acceptable by getMidTableDataStatusCheckResult: imported
     * successfully, failed initial check, check or sync, or rolled back successfully.
     */
    private static List<String> permitStatus = Lists.newArrayList(OperateEnum.INITIMPORTDATA.getSuccessStatus(),
            OperateEnum.INITCHECK.getErrorStatus(),OperateEnum.CHECK.getErrorStatus(),
            OperateEnum.SYNC.getErrorStatus(),OperateEnum.ROLLBACK.getSuccessStatus());
    @Override
    public List<String> generate(DynamicObject obj) {
        // Errors from table and metadata generation are collected inside MidTableGenerate rather
        // than thrown, and returned as its message list.
        MidTableGenerate midTableGenerate = new MidTableGenerate(obj);
        midTableGenerate.autoGenerateMiddleTableAndMetadata();
        return midTableGenerate.getErrorMsgList();

    }

    @Override
    public Integer clearData(String midTableNumber, QFilter[] filters) {
        // Returns the row count reported by deleteByFilter for the entity named by midTableNumber.
        return new HRBaseServiceHelper(midTableNumber).deleteByFilter(filters);
    }

    @Override
    public boolean batchUpdateBizTableStatusForSignTask(Long currentBatchNumberForEntityInitTask, ExecTaskCallbackBo execTaskCallbackBo, List<MidTableHandleInfo> subTaskHandleInfoList) {
        // Wraps the batch number, callback and sub-task infos with the VERIFY operation;
        // ChangeValidatedStatusHandle does the status change and its boolean result is returned
        // unchanged.
        MidTableHandleInfo midTableHandleInfo = new MidTableHandleInfo(currentBatchNumberForEntityInitTask.longValue(),
                execTaskCallbackBo, subTaskHandleInfoList, OperateEnum.VERIFY);
        return new ChangeValidatedStatusHandle(midTableHandleInfo).handle();
    }

    @Override
    public void syncMidTableData(String planNumber,String midTableNumber,
                                 String batchNumber,List<Map<String, Object>> data,String hricSourceSys) {
        // If the plan number or a matching initialization task cannot be found, nothing is saved
        // and no error is raised.
        DynamicObject initTaskDyn = getTaskDyn( planNumber,midTableNumber);
        if (initTaskDyn == null) {
            return;
        }
        QFilter sourceQFilter = new QFilter("number","=",hricSourceSys);
        // Every saved row takes this record's id as hricsourcesys, so the source number must
        // exist.
        DynamicObject sourceDyn = iSourceSysEntityService.queryOne("id",new QFilter[]{sourceQFilter});
        List<DynamicObject> midTableList = new ArrayList<>();
        // Properties are read once from an empty object of the mid-table type and keyed by name,
        // so each incoming key is checked against the table's real fields.
        Map<String, IDataEntityProperty> propertyMap =  iMidTableEntityService.generateEmptyDynamicObject(midTableNumber)
                .getDataEntityType().getProperties().stream()
                .collect(Collectors.toMap(IMetadata::getName,property->property));
        // One batch number is shared by every row written in this call.
        String batchNumberCreate = createBatchNumber(batchNumber);
        data.forEach(it->{
            DynamicObject midTableDy =  iMidTableEntityService.generateEmptyDynamicObject(midTableNumber);
            it.forEach((k,v)->{
                // Keys that are not properties of the table are skipped silently; for input
                // {"name":"A","extra":1} only name is set when extra is not a field.
                if(!propertyMap.containsKey(k)){
                    return;
                }
                // Date-time fields go through setDateValue so that string values are parsed into
                // dates instead of being set as text.
                if(propertyMap.get(k) instanceof DateTimeProp){
                    setDateValue(midTableDy,propertyMap.get(k),v);
                }else {
                    midTableDy.set(k,v);
                }
            });
            // These four system fields are set after the caller's values, so they override any
            // input keys with the same names.
            midTableDy.set("initbatchnumber",batchNumberCreate);
            midTableDy.set("hrictaskid",initTaskDyn.getPkValue());
            midTableDy.set("initstatus",OperateEnum.INITIMPORTDATA.getSuccessStatus());
            midTableDy.set("hricsourcesys",sourceDyn.getPkValue());
            midTableList.add(midTableDy);
        });
        // All rows are saved in one call after the whole list is built, so a date parse failure on
        // any row stops the save before anything is written.
        SaveServiceHelper.save(midTableList.toArray(new DynamicObject[0]));
    }

    private void setDateValue(DynamicObject midTableDy,IDataEntityProperty prop,Object v){
        DateTimeProp timeProp = (DateTimeProp)prop;
        Date startTime;
        try {
            // Null stays null, a Date is used as is, and any other value is converted with
            // toString and parsed by the property's own parse method.
            startTime = v == null ? null : v instanceof Date?(Date)v:timeProp.parse(midTableDy,v.toString());
        } catch (ParseException e) {
            String errMsg = String.format(ResManager.loadKDString("%1$s：%2$s格式不正确或不存在",
                    "MidTableDomainServiceImpl_0", "hrmp-hric-business", new Object[0]),
                    prop.getName(), v);
            // Reports the field name and the bad value as invalid data; the exception leaves this
            // method and ends the whole sync.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, errMsg, "");
        }
        midTableDy.set(prop.getName(),startTime);
    }

    @Override
    public void syncMidTableValidate(String planNumber,String midTableNumber,
                                     String batchNumber,List<Map<String, Object>> data,String hricSourceSys){
        // A table counts as known when an initial template names it as its intermediate table.
        QFilter qFilter = new QFilter("intermediatetable","=",midTableNumber);
        boolean midTableExist = initTempEntityService.isExists(qFilter);
        if(!midTableExist){
            String kdString = ResManager.loadKDString("缓存表不存在:%s", "OpenApiDomainServiceImpl_1", "hrmp-hric-business", new Object[0]);
            throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format(Locale.ROOT,kdString,midTableNumber), "");
        }
        // Uses the same plan and task lookup as syncMidTableData, so a call that passes here finds
        // a task there.
        DynamicObject  initTaskDyn = getTaskDyn(planNumber,midTableNumber);
        if(initTaskDyn==null){
            String kdString = ResManager.loadKDString("总计划编码错误:%s", "OpenApiDomainServiceImpl_0", "hrmp-hric-business", new Object[0]);
            String format = String.format(Locale.ROOT,kdString, planNumber);
            throw new KDHricException(new ErrorCode(ApiErrorCodeCustom.PLAN_NUMBER.getCode(), format));
        }
        QFilter sourceQFilter = new QFilter("number","=",hricSourceSys);
        boolean sourceExists = iSourceSysEntityService.isExists(sourceQFilter);
        if(!sourceExists){
            String kdString = ResManager.loadKDString("来源系统不存在:%s", "OpenApiDomainServiceImpl_5", "hrmp-hric-business", new Object[0]);
            throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format(Locale.ROOT,kdString,hricSourceSys), "");
        }
        // A batch number already present in this table is rejected, so each batch loaded through
        // the API is new.
        boolean exists = iMidTableEntityService.isExists(midTableNumber,
                new QFilter("initbatchnumber", "=", batchNumber));
        if(exists){
            String kdString = ResManager.loadKDString("批次号错误:%s", "OpenApiDomainServiceImpl_2", "hrmp-hric-business", new Object[0]);
            throw new KDHricException(new ErrorCode(ApiErrorCodeCustom.BATCH_NUMBER.getCode(),
                    String.format(Locale.ROOT,kdString, batchNumber)));
        }
        // Up to 10000 rows are accepted per call; 10001 rows are rejected as not acceptable.
        if(data.size()>10000){
            String kdString = ResManager.loadKDString("单次数据总量不能超过10000", "OpenApiDomainServiceImpl_3", "hrmp-hric-business", new Object[0]);
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_ACCEPTABLE,
                    String.format(Locale.ROOT,kdString,midTableNumber),"");
        }

    }

    @Override
    public DynamicObject[] getMidTblWithSpecifyParam(Map<String, Set<Object>> fieldFilterMap,
                                                     Map<String, Set<Object>> initFieldFilterMap,
                                                     Long execTaskId, Set<String> selectFieldSet) {
        // 1. 从execTask中获取到taskInfo和batchNumber(就是initTask的id)
        DynamicObject execTask = iExecTaskEntityService.query("taskinfo,batchnumber", execTaskId);
        // An unknown exec task gives an empty array instead of an error.
        if(ObjectUtils.isEmpty(execTask)) {
            LOG.info("[HRIC]Call RPC Service,The ExecTask cannot be found according to the execTaskId");
            return new DynamicObject[0];
        }
        // The exec task's batchnumber holds the initialization task id, which is used below to
        // leave out this task's own rows.
        long taskId = execTask.getLong("batchnumber");
        String taskInfo = execTask.getString("taskinfo");
        // taskinfo is a JSON string; the mid-table number is read from its midTableNumber key.
        String midTblNumber = JSON.parseObject(taskInfo).getString("midTableNumber");
        Map<String, String> midTblAndEntityMappingMap =
                InitMidTableServiceHelper.getMidTableAndEntityMappingWithoutName(midTblNumber);

        // 2. 将前端传递的fieldFilterMap转化为中间表条件
        Map<String, Set<Object>> midTblQFilterMap = Maps.newHashMapWithExpectedSize(fieldFilterMap.size());
        // Each mapping entry links a mid-table column (key) to entity field text (value). A filter
        // key matches when the value contains it as a substring, so one key can select several
        // columns. Keys with no match are dropped.
        fieldFilterMap.keySet()
                .forEach(key -> midTblAndEntityMappingMap.entrySet().forEach(entry -> {
                    if (entry.getValue().contains(key)) {
                        midTblQFilterMap.put(entry.getKey(), fieldFilterMap.get(key));
                    }
                }));

        // 3. 合并初始化字段的条件，同名字段以初始化字段的值为准
        if (!CollectionUtils.isEmpty(initFieldFilterMap)) {
            // Initial field filters are already keyed by mid-table column and replace any
            // same-named condition built from fieldFilterMap.
            midTblQFilterMap.putAll(initFieldFilterMap);
        }

        // 4. 将前端传递的selectFieldSet转化为中间表的selectField
        Set<String> midTblSelectFieldSet = Sets.newHashSetWithExpectedSize(selectFieldSet.size());
        // Select fields are mapped with the same substring match; a field matching no entry is not
        // selected.
        selectFieldSet.forEach(field -> midTblAndEntityMappingMap.entrySet().forEach(entry -> {
            if (entry.getValue().contains(field)) {
                midTblSelectFieldSet.add(entry.getKey());
            }
        }));
        // 排除本次任务的数据
        List<QFilter> qFilterList = Lists.newArrayList(new QFilter("hrictaskid", "!=", taskId));
        // Each remaining column becomes an "in" condition over its value set; all conditions are
        // passed together in one array.
        midTblQFilterMap.entrySet()
                .forEach(entry -> qFilterList.add(new QFilter(entry.getKey(), "in", entry.getValue())));
        // 添加hrictaskid字段
        midTblSelectFieldSet.add("hrictaskid");
        String selectFieldStr = Joiner.on(",").join(midTblSelectFieldSet);
       // 5. 根据中间表名字和过滤条件找到符合结果集
        return iMidTableEntityService.getMidTblData(midTblNumber, qFilterList.toArray(new QFilter[0]), selectFieldStr);
    }

    @Override
    public String getMidTableDataStatusCheckResult(String midTableName, Object[] repeiatRecordArr) {
        // The array holds mid-table row ids; only initstatus is loaded for them.
        DynamicObject[] midTblData = iMidTableEntityService.getMidTblData(midTableName, new QFilter("id", "in", repeiatRecordArr).toArray(), "initstatus");
        if(HRArrayUtils.isEmpty(midTblData)){
            // When none of the ids match a row, the second check message is returned.
            return MidTableMsgEnum.CHECK_MSG_TWO.getMsg();
        }
        // One row whose status is outside permitStatus is enough to return the first check
        // message; otherwise the literal string "true" is the success result.
        boolean flag = Arrays.stream(midTblData).anyMatch(it -> !permitStatus.contains(it.getString("initstatus")));
        if (flag) {
            return MidTableMsgEnum.CHECK_MSG_ONE.getMsg();
        }
        return "true";
    }

    /**
     * Finds the plan by number, then an initialization task whose plan structnumber starts with
     * this plan's structnumber (so tasks of nested plans also match), whose import template uses
     * this table, and whose task type is B. Returns null when the plan is missing or no task
     * matches.
     */
    private DynamicObject getTaskDyn(String planNumber,String midTableNumber){
        QFilter qFilter = new QFilter("number","=",planNumber);
        DynamicObject planDyn = initPlanEntityService.queryOne("structnumber",new QFilter[]{qFilter});
        if(planDyn==null){
            return null;
        }
        QFilter planQFilter =  new QFilter("belongplan.structnumber","like",planDyn.getString("structnumber")+"%");
        QFilter tableQFilter = new QFilter("implitemrel.initimporttemplat.intermediatetable","=",midTableNumber);
        QFilter taskTypeQFilter = new QFilter("tasktype","=","B");
        DynamicObject initTaskDyn =  initTaskEntityService.queryOne("id",new QFilter[]{planQFilter,
                tableQFilter,taskTypeQFilter});
       return initTaskDyn;
    }

    /**
     * Keeps a non-blank caller value. Otherwise builds "API", then the current time as
     * yyyyMMddHHmmssSSS (17 digits), then the value of getRandomNumber(3).
     */
    private String createBatchNumber(String batchNumber){
        if(StringUtils.isNotBlank(batchNumber)){
            return batchNumber;
        }
        // A new SimpleDateFormat is made on each call because that class is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String randomNumber = CodeRuleSerialNumUtil.getRandomNumber(3);
        return "API"+dateFormat.format(new Date())+randomNumber;
    }
}
