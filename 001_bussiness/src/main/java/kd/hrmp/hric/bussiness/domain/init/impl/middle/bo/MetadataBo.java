/*
 * Mutable holder for one metadata record: id, master id, number, inheritance path and last
 * modification time. It is filled through setters and read through getters, with no validation or
 * defensive copying. toString prints all five fields, which is useful in log lines.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.bo;

import java.util.Date;

/**
 * 元数据信息（T_META_FORMDESIGN 的一行：id、主元数据id、标识、继承路径、修改时间）
 */
public class MetadataBo {

    /**
     * 元数据id
     */
    private String id;

    /**
     * 主元数据id（扩展元数据指向其被扩展的元数据）
     */
    private String masterId;

    /**
     * 元数据标识
     */
    private String number;

    /**
     * 继承路径，逗号分隔的祖先元数据id
     */
    private String inheritPath;

    /**
     * 最后修改时间
     */
    private Date modifyDate;

    /**
     * @return 元数据id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id 元数据id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return 主元数据id
     */
    public String getMasterId() {
        return masterId;
    }

    /**
     * @param masterId 主元数据id
     */
    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /**
     * @return 元数据标识
     */
    public String getNumber() {
        return number;
    }

    /**
     * @param number 元数据标识
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * @return 继承路径
     */
    public String getInheritPath() {
        return inheritPath;
    }

    /**
     * @param inheritPath 继承路径
     */
    public void setInheritPath(String inheritPath) {
        // The path is stored as one raw string; nothing here splits or checks it.
        this.inheritPath = inheritPath;
    }

    /**
     * @return 最后修改时间
     */
    public Date getModifyDate() {
        // The stored Date reference is returned as is, so changes a caller makes to it are visible
        // through this object.
        return modifyDate;
    }

    /**
     * @param modifyDate 最后修改时间
     */
    public void setModifyDate(Date modifyDate) {
        // The caller's Date is kept by reference, not copied.
        this.modifyDate = modifyDate;
    }

    @Override
    public String toString() {
        // String concatenation prints unset fields as "null". modifyDate is printed with
        // Date.toString, which uses the JVM's default time zone.
        return "MetadataBo{id=" + id + ", masterId=" + masterId + ", number=" + number
                + ", inheritPath=" + inheritPath + ", modifyDate=" + modifyDate + "}";
    }
}
