/*
 * Builds a map from each key of the latest async-init-task parameters to the generateKey field in
 * that key's JSON parameter string.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitAsyncTaskEntityService;
import kd.hrmp.hric.bussiness.domain.init.IAsyncTaskDomainService;

public class AsyncTaskDomainServiceImpl implements IAsyncTaskDomainService {

    private static Log LOG = LogFactory.getLog(AsyncTaskDomainServiceImpl.class);

    private IInitAsyncTaskEntityService initAsyncTaskEntityService = ServiceFactory.getService(IInitAsyncTaskEntityService.class);

    @Override
    public Map<String, String> getLastestGenerateKey() {
        Map<String, String> paramMap = initAsyncTaskEntityService.queryEntityLastestParams();
        // If keys collide, the first value is kept. Each value is replaced by the generateKey
        // parsed out of it.
        return paramMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, it -> getGenerateKey(it.getValue()), (o1, o2) -> o1));
    }

    /**
     * Returns "" when generateKey is absent or the JSON cannot be parsed. The parse error is only
     * logged, so one bad record does not fail the whole map.
     */
    private String getGenerateKey(String param) {
        try {
            Map<String, String> map = HRJSONUtils.cast(param, Map.class);
            return map.getOrDefault("generateKey", "");
        } catch (Exception ex) {
            LOG.error(ex);
            return "";
        }
    }
}
