/*
 * Stand-in for the platform class kd.bos.workflow.engine.msg.info.MessageInfo, written from this project's callers.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

/** A message to users: receivers, sender, title, content, tag, the business data it is about, channels. */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> userIds;
    private Long senderId;
    private String senderName;
    private String title;
    private String content;
    private String tag;
    private String entityNumber;
    private Long bizDataId;
    private String notifyType;

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    /** The channels, comma-separated (mcenter, sms, ...). */
    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
