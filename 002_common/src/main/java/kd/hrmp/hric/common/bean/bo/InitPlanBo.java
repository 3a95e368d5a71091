/*
 * Bundles the inputs shared while an implementation plan and its tasks are set up from a plan
 * template: the template object, the current date and user, a string-keyed cache of
 * DynamicObjects, a queue of ids and a set of implementation item ids. The constructor and setters
 * store the given references without copying. Every holder of the same map, queue or set therefore
 * sees changes the others make.
 */
package kd.hrmp.hric.common.bean.bo;

import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 初始化实施计划以及任务的DTO封装类
 *
 */
public class InitPlanBo {

    private DynamicObject planTempDyc;
    private Date currDate;
    private Long currUser;
    private Map<String, DynamicObject> cacheInitPlanMap;
    /**
     * This is the caller's queue, so an id taken from it through this object is also gone for
     * every other holder of the queue.
     */
    private Queue<Long> idQueue;
    private Set<Long> implItemIdSet;

    public InitPlanBo() {
    }

    public InitPlanBo(DynamicObject planTempDyc, Date currDate, Long currUser,
                      Map<String, DynamicObject> cacheInitPlanMap, Queue<Long> idQueue, Set<Long> implItemIdSet) {
        this.planTempDyc = planTempDyc;
        this.currDate = currDate;
        this.currUser = currUser;
        this.cacheInitPlanMap = cacheInitPlanMap;
        this.idQueue = idQueue;
        this.implItemIdSet = implItemIdSet;
    }

    public DynamicObject getPlanTempDyc() {
        return planTempDyc;
    }

    public void setPlanTempDyc(DynamicObject planTempDyc) {
        this.planTempDyc = planTempDyc;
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

    public Queue<Long> getIdQueue() {
        return idQueue;
    }

    public void setIdQueue(Queue<Long> idQueue) {
        this.idQueue = idQueue;
    }

    public Set<Long> getImplItemIdSet() {
        return implItemIdSet;
    }

    public void setImplItemIdSet(Set<Long> implItemIdSet) {
        this.implItemIdSet = implItemIdSet;
    }
}
