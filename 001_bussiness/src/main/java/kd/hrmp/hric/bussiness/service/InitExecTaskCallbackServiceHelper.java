/*
 * Stores and reads transaction callbacks in the entity named by ENTITY_EXEC_TASK_CALLBACK. That
 * constant and CALLBACK_STATUS_RUNNING come from the implemented MidTableHandleConstants.
 * saveCallback registers a callback as running and writes the generated id back into the caller's
 * ExecTaskCallbackBo. Callbacks can then be found by number, by operate key or by parent exec
 * task, converted with toCallbackBo, and advanced with updateStatus.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleConstants;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;

/**
 * 事务回调服务类: 中间表处理事务结束后要执行的回调(hric_exectaskcallback)
 * <p>
 * 回调编码为"任务id-操作标识", 操作键为发起操作的批次号; 状态 1 执行中, 3 已完成, 5 已停止.
 * 参数为 JSON 全文.
 */
public class InitExecTaskCallbackServiceHelper implements MidTableHandleConstants {

    /**
     * 回调的基本信息字段
     */
    private static final String BASIC_FIELDS = "id,number,operatekey,status,param,exectask";

    /**
     * The entity number comes from MidTableHandleConstants, which this class implements so its
     * constants can be used without qualification.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(ENTITY_EXEC_TASK_CALLBACK);

    /**
     * 查询正在执行的初始化完成回调
     *
     * @param numbers 回调编码, 或任务id(匹配该任务的初始化完成回调"任务id-初始化完成标识")
     * @return 执行中的回调
     */
    public static DynamicObject[] queryBasicInfoByNumbers(List<String> numbers) {
        // A null or empty list returns an empty array without querying.
        if (numbers == null || numbers.isEmpty()) {
            return new DynamicObject[0];
        }
        // Each non-empty entry adds itself and itself plus "-" plus the FINISH button key, so a
        // bare task id such as "1001" also matches "1001-<finish key>". The LinkedHashSet drops
        // duplicates. If every entry is empty, the set stays empty and the query still runs with
        // an empty in-list.
        Set<String> callbackNumbers = new LinkedHashSet<>();
        for (String number : numbers) {
            if (HRStringUtils.isNotEmpty(number)) {
                callbackNumbers.add(number);
                callbackNumbers.add(number + "-" + OperateEnum.FINISH.getBtnKey());
            }
        }
        // Only callbacks still at the running status are returned; completed or stopped ones are
        // left out.
        return SERVICE_HELPER.query(BASIC_FIELDS, new QFilter[]{new QFilter("number", QCP.in, callbackNumbers),
            new QFilter("status", QCP.equals, CALLBACK_STATUS_RUNNING)});
    }

    /**
     * 查询一次操作(批次)的全部回调
     *
     * @param operateKey 操作键(发起操作的批次号)
     * @return 回调
     */
    public static DynamicObject[] queryBasicInfoByOperateKey(String operateKey) {
        if (HRStringUtils.isEmpty(operateKey)) {
            return new DynamicObject[0];
        }
        // Unlike queryBasicInfoByNumbers, this query applies no status filter, so callbacks in
        // every status of the batch are returned.
        return SERVICE_HELPER.query(BASIC_FIELDS, new QFilter[]{new QFilter("operatekey", QCP.equals, operateKey)});
    }

    /**
     * 登记事务的回调, 状态为执行中
     *
     * @param callbackBo 回调
     * @param execTaskId 父事务id
     * @return 回调数据
     */
    public static DynamicObject saveCallback(ExecTaskCallbackBo callbackBo, long execTaskId) {
        DynamicObject callback = SERVICE_HELPER.generateEmptyDynamicObject();
        callback.set("number", callbackBo.getNumber());
        callback.set("operatekey", callbackBo.getOperateKey());
        // The status is always set to running here, whatever status the passed Bo carries.
        callback.set("status", CALLBACK_STATUS_RUNNING);
        callback.set("refclassnumber", callbackBo.getRefClassNumber());
        callback.set("refclassname", callbackBo.getRefClassName());
        callback.set("param", callbackBo.getParamStr());
        callback.set("otherparam", callbackBo.getOtherParamStr());
        callback.set("exectask", execTaskId);
        callback.set("createtime", new Date());
        SERVICE_HELPER.saveOne(callback);
        // The id is read after saveOne, so the caller's Bo ends up holding the stored record's id.
        callbackBo.setId(callback.getLong("id"));
        return callback;
    }

    /**
     * 事务的回调
     *
     * @param execTaskId 父事务id
     * @return 回调, 没有时为 null
     */
    public static DynamicObject getByExecTaskId(long execTaskId) {
        // toCallbackBo reads refclassnumber, refclassname and otherparam, which BASIC_FIELDS does
        // not select. It therefore needs an object that carries those properties, such as one
        // returned by loadDynamicObject here.
        return SERVICE_HELPER.loadDynamicObject(new QFilter("exectask", QCP.equals, execTaskId));
    }

    /**
     * 回调数据转为回调模型
     *
     * @param callback 回调数据
     * @return 回调模型
     */
    public static ExecTaskCallbackBo toCallbackBo(DynamicObject callback) {
        // exectask and createtime are not copied into the Bo.
        ExecTaskCallbackBo callbackBo = new ExecTaskCallbackBo();
        callbackBo.setId(callback.getLong("id"));
        callbackBo.setNumber(callback.getString("number"));
        callbackBo.setOperateKey(callback.getString("operatekey"));
        callbackBo.setStatus(callback.getString("status"));
        callbackBo.setRefClassNumber(callback.getString("refclassnumber"));
        callbackBo.setRefClassName(callback.getString("refclassname"));
        callbackBo.setParamStr(callback.getString("param"));
        callbackBo.setOtherParamStr(callback.getString("otherparam"));
        return callbackBo;
    }

    /**
     * 更新回调状态
     *
     * @param callbackId 回调id
     * @param status 状态
     * @param refClassName 执行的回调类, 没有时为空
     */
    public static void updateStatus(long callbackId, String status, String refClassName) {
        // An unknown callback id is ignored silently, without an error.
        DynamicObject callback = SERVICE_HELPER.loadSingle(callbackId);
        if (callback == null) {
            return;
        }
        callback.set("status", status);
        // An empty refClassName leaves the previously stored class name in place instead of
        // clearing it.
        if (HRStringUtils.isNotEmpty(refClassName)) {
            callback.set("refclassname", refClassName);
        }
        SERVICE_HELPER.saveOne(callback);
    }
}
