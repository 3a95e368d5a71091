/*
 * Carries the state for building a plan template tree: the current tree node, the list of template
 * wrappers, a flag for whether plans are loaded, and the date, user, DynamicObject cache,
 * implementation item id set and id queue, of the same types as in InitPlanBo. The constructor and
 * setters keep references, so the collections are shared with the caller and with any other object
 * given the same instances.
 */
package kd.hrmp.hric.common.bean.bo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * 计划模板树型结构的dto封装类
 *
 */
public class StructTreeBo {

    /**
     * Only the node reference is held, so changes made to the node through getTreeNode also change
     * the caller's tree.
     */
    private TreeNode treeNode;
    /**
     * This field has no setter and can only be filled through the full constructor; the
     * no-argument constructor leaves it null.
     */
    private List<PlanTempBo> planTempBoList;
    /**
     * Because this is a primitive, it is false unless the constructor or setLoadPlan sets it.
     */
    private boolean loadPlan;
    private Date currDate;
    private Long currUser;
    private Map<String, DynamicObject> cacheInitPlanMap;
    private Set<Long> implItemIdSet;
    private Queue<Long> idQueue;

    public StructTreeBo() {
    }

    public StructTreeBo(TreeNode treeNode, List<PlanTempBo> planTempBoList, boolean loadPlan, Date currDate,
                        Long currUser, Map<String, DynamicObject> cacheInitPlanMap,
                        Set<Long> implItemIdSet, Queue<Long> idQueue) {
        this.treeNode = treeNode;
        this.planTempBoList = planTempBoList;
        this.loadPlan = loadPlan;
        this.currDate = currDate;
        this.currUser = currUser;
        this.cacheInitPlanMap = cacheInitPlanMap;
        this.implItemIdSet = implItemIdSet;
        this.idQueue = idQueue;
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(TreeNode treeNode) {
        this.treeNode = treeNode;
    }

    public List<PlanTempBo> getPlanTempBoList() {
        return planTempBoList;
    }

    public boolean isLoadPlan() {
        return loadPlan;
    }

    public void setLoadPlan(boolean loadPlan) {
        this.loadPlan = loadPlan;
    }

    public Date getCurrDate() {
        return currDate;
    }

    public void setCurrDate(Date currDate) {
        this.currDate = currDate;
    }

    public Long getCurrUser() {
        return currUser;
    }

    public void setCurrUser(Long currUser) {
        this.currUser = currUser;
    }

    public Map<String, DynamicObject> getCacheInitPlanMap() {
        return cacheInitPlanMap;
    }

    public void setCacheInitPlanMap(Map<String, DynamicObject> cacheInitPlanMap) {
        this.cacheInitPlanMap = cacheInitPlanMap;
    }

    public Set<Long> getImplItemIdSet() {
        return implItemIdSet;
    }

    public void setImplItemIdSet(Set<Long> implItemIdSet) {
        this.implItemIdSet = implItemIdSet;
    }

    public Queue<Long> getIdQueue() {
        return idQueue;
    }

    public void setIdQueue(Queue<Long> idQueue) {
        this.idQueue = idQueue;
    }
}
