/*
 * Wraps one plan template object as a tree node whose node id is the object's "id" field read as a
 * string, together with a removal mark.
 */
package kd.hrmp.hric.common.bean.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划模板树的dto封装类
 *
 */
public class PlanTempBo {

    private String nodeId;

    private DynamicObject planTempDy;

    private boolean remove = false;

    public PlanTempBo(DynamicObject planTempDy) {
        this.nodeId = planTempDy.getString("id");
        this.planTempDy = planTempDy;
    }

    /**
     * Nothing clears the mark once it is set.
     */
    public void remove() {
        this.remove = true;
    }

    public boolean isRemove() {
        return remove;
    }

    public String getNodeId() {
        return nodeId;
    }

    public DynamicObject getPlanTempDy() {
        return planTempDy;
    }
}
