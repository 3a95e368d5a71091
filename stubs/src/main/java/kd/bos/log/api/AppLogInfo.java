/*
 * Stand-in for the platform class kd.bos.log.api.AppLogInfo, written from this project's callers.
 */
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

/** One entry of the application (operation) log. */
public class AppLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizObjID;
    private String opName;
    private String opDescription;
    private Long userID;
    private Date opTime;

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
