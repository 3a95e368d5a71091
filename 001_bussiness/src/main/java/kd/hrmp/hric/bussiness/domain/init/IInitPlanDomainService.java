/*
 * Contract behind a plan form. mustInputCheck, planNumberUniqueCheck and checkImplItemEntryEmpty
 * take a map from String key to DynamicObject and return a String. startUp takes the same map and
 * returns a boolean. The skip check returns a FormPluginResponse for a plan, selected rows and an
 * item map. getF7SelectUserId reads Long ids from a ClosedCallBackEvent.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hrmp.hric.common.bean.FormPluginResponse;

/**
 * 实施事项相关操作
 */
public interface IInitPlanDomainService {

    FormPluginResponse validateSkipImplItem(DynamicObject planObj, int[] rows, Map<String, DynamicObject> effectImplItemMap);

    List<DynamicObject> getSkipImplList(long skipPlanId);

    /**
     * Builds a TreeNode from a root name, source objects and a plan map; filterTreeByName returns
     * a DynamicObject array from a source array and a name.
     */
    TreeNode initTree(String rootName, DynamicObject[] sourceDataObjArray, Map<String, DynamicObject> planInfoMap,
        boolean isShareField);

    DynamicObject[] filterTreeByName(DynamicObject[] sourceDataObjArray, String name);

    String mustInputCheck(Map<String, DynamicObject> inputInfoMap);

    String planNumberUniqueCheck(Map<String, DynamicObject> inputInfoMap);

    String checkPlanNameUnique(String planName, String tplPlanNumber, Map<String, DynamicObject> planInfoMap);

    String checkMasterPlanNameUnique(String masterPlanName);

    boolean startUp(Map<String, DynamicObject> inputInfoMap);

    List<Long> getF7SelectUserId(ClosedCallBackEvent closedCallBackEvent);

    Set<Long> getCurrMaterPlanImplItemIdSet(Map<String, DynamicObject> inputInfoMap);

    String checkImplItemEntryEmpty(Map<String, DynamicObject> inputIfoMap);

}
