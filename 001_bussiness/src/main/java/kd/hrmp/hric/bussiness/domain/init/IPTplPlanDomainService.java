/*
 * Contract over plan template data as DynamicObject lists. toBase64String turns a list into a
 * String, and fromBase64String returns a list for a long template id. Lists can also be turned
 * into a String-keyed map or copied. Other methods load a String by id, build plans from an
 * organization and three collections, update by key and delete by id set.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 实施事项模板操作类
 */
public interface IPTplPlanDomainService {
    String loadPlanInfo(Long id);

    List<DynamicObject> createPlanInfo(Long organization, DynamicObjectCollection tplEntryData,
        DynamicObjectCollection templateId, DynamicObjectCollection planInfoData);

    List<DynamicObject> planTransToTemplate(String planKey);

    String updatePlanTemp(String key, String planName, String effect, Object sort);

    String toBase64String(List<DynamicObject> dataList);

    List<DynamicObject> fromBase64String(long tempId);

    Map<String, DynamicObject> pTplPlanListToMap(List<DynamicObject> planObj);

    void deletePlanTemp(Set<Long> existIds);

    List<DynamicObject> copyPTplPlanList(List<DynamicObject> planObj);
}
