/*
 * Contract over DynamicObject records. Lookups return DynamicObject arrays filtered by number
 * list, Long id set, Object array or Long batch number. Writes take either one DynamicObject or a
 * list of row maps together with a batch version, a field map and a template number.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同电子附件表操作类
 */
public interface IContractAnnexDomainService {
    DynamicObject[] getContractExistByNumbers(List<String> numbers);

    void saveOrUpdate(List<Map<String, Object>> importDataDyn, Long activeVersion, Map<String, String> fieldMap, String tplNumber);

    int queryCountByBatchNumber(Long batchNumber);

    DynamicObject[] getDataByBatchNumber(Long batchNumber);

    DynamicObject[] getPersonHeadPicByIds(Object[] numbers);

    DynamicObject[] getContractInfoByIdSet(Set<Long> contractPersonSet);

    void saveOne(DynamicObject dataObj);

    DynamicObject[] getFailAndWaitContractInfo();

    int getFailAndWaitContractInfoTotal();

    DynamicObject[] getContractByNumberList(List<String> contractNumberList);
}
