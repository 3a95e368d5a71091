/*
 * Contract over head-picture DynamicObjects with the same shape as the contract annex service. It
 * has lookups by Object array, Long id set, number list and batch number, a pending count and a
 * single save. A batch save takes row maps with a version, a field map and a template number.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPersonHeadPicDomainService {
    DynamicObject[] getPersonHeadPicByIds(Object[] objects);

    DynamicObject[] getPersonHeadPicByIdSet(Set<Long> personSet);

    DynamicObject[] getPersonHeadExistByNumbers(List<String> userNumberList);

    DynamicObject[] getFailAndWaitPersonHeadPicInfo();

    int getFailAndWaitPersonHeadPicInfoTotal();

    void saveOne(DynamicObject dataObj);

    int queryCountByBatchNumber(Long activeVersion);

    void saveOrUpdate(List<Map<String, Object>> importDataDyn, Long activeVersion, Map<String, String> fieldMap, String tplNumber);

    DynamicObject[] getDataByBatchNumber(Long activeVersion);

    DynamicObject[] getPersonHeadByNumberList(List<String> images);
}
