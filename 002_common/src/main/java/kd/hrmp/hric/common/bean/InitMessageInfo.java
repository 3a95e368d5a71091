/*
 * Mutable, serializable carrier for one message. InitMessageInfoBuilder fills it through the
 * setters. Any field that is never set stays null, and the list fields hold the exact list objects
 * that were passed in.
 */
package kd.hrmp.hric.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 初始化消息信息, 由 {@link kd.hrmp.hric.common.InitMessageInfoBuilder} 构建, 以JSON形式交给异步任务发送
 */
public class InitMessageInfo implements Serializable {

    /**
     * A fixed value keeps the Java-serialized form stable across builds. Changing it makes
     * instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 接收人id
     */
    private List<Long> receivers;

    /**
     * 发送人名称
     */
    private String senderName;

    /**
     * 发送人id
     */
    private Long senderId;

    /**
     * 消息关联的实体标识
     */
    private String entityName;

    /**
     * 消息关联的数据id
     */
    private Long entityId;

    /**
     * 消息内容
     */
    private String content;

    /**
     * 消息标题
     */
    private String title;

    /**
     * 消息标签
     */
    private String tag;

    /**
     * 接收人手机号
     */
    private List<String> phone;

    /**
     * 消息渠道, 如 mcenter
     */
    private List<String> messageChannelList;

    /**
     * InitMessageInfoBuilder creates its single instance through this constructor and then fills
     * it only through the setters.
     */
    public InitMessageInfo() {
    }

    public List<Long> getReceivers() {
        return receivers;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to that list
     * show up in this message.
     */
    public void setReceivers(List<Long> receivers) {
        this.receivers = receivers;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<String> getPhone() {
        return phone;
    }

    /**
     * Stores the reference as given, the same as setReceivers.
     */
    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public List<String> getMessageChannelList() {
        return messageChannelList;
    }

    /**
     * When set through the builder, this is a new ArrayList built from its varargs, so it can be
     * changed afterwards. When set directly, it is the caller's own list.
     */
    public void setMessageChannelList(List<String> messageChannelList) {
        this.messageChannelList = messageChannelList;
    }
}
