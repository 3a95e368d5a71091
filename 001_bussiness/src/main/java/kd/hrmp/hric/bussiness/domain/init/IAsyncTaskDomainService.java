/*
 * Contract with one no-argument method returning a String-to-String map.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.Map;

/**
 * 存储异步任务信息
 */
public interface IAsyncTaskDomainService {
    Map<String, String> getLastestGenerateKey();
}
