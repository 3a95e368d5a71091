/*
 * Contract over implementation items as DynamicObjects, addressed by Long ids. Validation methods
 * return a String. Grouping by sub-area returns a map from Long to DynamicObjectCollection.
 * Update, removal and disable calls take id sets or lists, and some also take a DynamicObject
 * item.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IImplItemDomainService {
    Map<Long, DynamicObjectCollection> getImplItemByBizSubArea(Set<Long> bizSubAreaSet);

    String validateComposeOperation(List<Long> implItemIds);

    String validateRepeatComposeImplItem(DynamicObject implItem);

    void disableImplItemByIdSet(Set<Long> implItemIds);

    Set<String> getEnabledImplItemRelEntitySet(List<DynamicObject> implItemData);

    void updateBelongImplItem(Set<Long> idSet, DynamicObject implItem);

    DynamicObject[] getImplItemByIds(List<Long> implItemIds);

    void removeBelongImplItem(List<Long> implItemIds, DynamicObject originComposeItem);
}
