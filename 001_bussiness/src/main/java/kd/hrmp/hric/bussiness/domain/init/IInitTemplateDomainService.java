/*
 * Contract with two routes to a String-to-String map, one from a list of Long ids and one from a
 * list of DynamicObjects, plus two void calls that each take a Long id set.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 获取模板上生成配置的字段key
 */
public interface IInitTemplateDomainService {
    /**
     * 获取生成类型的字段 和 key的对应
     */
    Map<String, String> getGenerateFieldTemplateKey(List<Long> idList);

    Map<String, String> getGenerateFieldTemplateKeyByDyc(List<DynamicObject> tpl);

    void unPublish(Set<Long> idSet);

    void publishOpenApiDyn(Set<Long> templateIdSet);
}
