/*
 * Bean holding the business entity code and middle-table code of a transaction's task info. Both
 * codes are null until set.
 */
package kd.hrmp.hric.common.bean;

/**
 * 事务(hric_exectask)的任务信息 taskinfo: 业务实体与中间表
 */
public class TaskInfo {

    /**
     * 业务实体编码
     */
    private String entityNumber;

    /**
     * 中间表编码
     */
    private String midTableNumber;

    public TaskInfo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public void setMidTableNumber(String midTableNumber) {
        this.midTableNumber = midTableNumber;
    }
}
