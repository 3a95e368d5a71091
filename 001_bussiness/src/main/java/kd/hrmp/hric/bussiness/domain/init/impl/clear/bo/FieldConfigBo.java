/*
 * Holds the names of the fields a clear strategy filters on: business scene, sub-scene, status and
 * time. The two-argument constructor leaves both scene field names null, which is the form the
 * async-task clearing uses with status and starttime.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo;

class FieldConfigBo {
    /**
     * 业务场景字段
     */
    private String bizAreaField;
    /**
     * 子业务场景字段
     */
    private String bizSubAreaField;
    /**
     * 状态字段
     */
    private String statusField;
    /**
     * 时间字段
     */
    private String timeField;


    public FieldConfigBo(String statusField, String timeField) {
        this.statusField = statusField;
        this.timeField = timeField;
    }

    public FieldConfigBo(String bizAreaField, String bizSubAreaField, String statusField, String timeField) {
        this.bizAreaField = bizAreaField;
        this.bizSubAreaField = bizSubAreaField;
        this.statusField = statusField;
        this.timeField = timeField;
    }

    public String getBizAreaField() {
        return bizAreaField;
    }

    public String getBizSubAreaField() {
        return bizSubAreaField;
    }

    public String getStatusField() {
        return statusField;
    }

    public String getTimeField() {
        return timeField;
    }
}
