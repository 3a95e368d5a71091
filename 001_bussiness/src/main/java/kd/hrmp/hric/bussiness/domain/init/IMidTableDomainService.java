/*
 * Contract for middle-table work keyed by entity number. generate returns Strings for a task
 * DynamicObject, and clearData returns an Integer for a QFilter array. The two sync methods share
 * one parameter shape: entity number, a plugin or operation number, a message id, row maps and an
 * error label.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;

/**
 * 数据结构初始化回滚操作类
 */
public interface IMidTableDomainService {
    List<String> generate(DynamicObject currTaskObj);

    Integer clearData(String entityNumber, QFilter[] qFilterArray);

    /**
     * Takes one Long record id, an ExecTaskCallbackBo and a MidTableHandleInfo list, and reports a
     * boolean.
     */
    boolean batchUpdateBizTableStatusForSignTask(Long bizRecordId, ExecTaskCallbackBo signTask,
        List<MidTableHandleInfo> userHandleInfoList);

    void syncMidTableData(String entityNumber, String createBillPlg, String successMsgDataBaseId,
        List<Map<String, Object>> importDataDyn, String errorDataLabel);

    void syncMidTableValidate(String entityNumber, String opNumber, String successMsgDataBaseId,
        List<Map<String, Object>> importDataDyn, String errorDataLabel);

    DynamicObject[] getMidTblWithSpecifyParam(Map<String, Set<Object>> qFilterParam, Map<String, Set<Object>> dataEntityMap, Long subTaskId, Set<String> field);

    String getMidTableDataStatusCheckResult(String objectNumber, Object[] array);
}
