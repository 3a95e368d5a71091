/*
 * Contract keyed by a Long batch number that stores error maps and returns an int count.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.Map;

public interface IAnnexErrorDataDomainService {
    void save(Long batchNumber, Map<String, String> errorInfoMap, Map<String, Map<String, String>> errorDataMap);

    int queryErrorCountByBatchNumber(Long batchNumber);
}
