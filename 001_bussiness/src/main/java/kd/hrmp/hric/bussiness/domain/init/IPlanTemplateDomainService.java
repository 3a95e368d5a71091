/*
 * Contract for plan templates that fills a TreeView from plan DynamicObjects, filters a plan list
 * by keyword, and saves or converts templates; getBizAreaAndSubBizArea returns an Object map for
 * two Long id lists.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;

/**
 * 方案模板操作类
 */
public interface IPlanTemplateDomainService {
    Map<String, Object> getBizAreaAndSubBizArea(List<Long> bizArea, List<Long> subBizArea);

    void setTreeForPlanTemplate(TreeView treeView, List<DynamicObject> planInfo);

    void planTransToTemplate(DynamicObject sourceObj);

    boolean savePTplByBaseId(Long templateId);

    void savePlanTemp(List<DynamicObject> planObj);

    void filterPTplPlanList(List<DynamicObject> planInfo, String keyword);
}
