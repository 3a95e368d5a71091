package kd.hrmp.hric.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.hrmp.hric.common.bean.InitMessageInfo;

/**
 * 初始化消息信息构建器
 */
public class InitMessageInfoBuilder {

    private final InitMessageInfo info = new InitMessageInfo();

    public InitMessageInfoBuilder() {
    }

    /**
     * 接收人
     *
     * @param receivers 接收人id
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildReceivers(List<Long> receivers) {
        info.setReceivers(receivers);
        return this;
    }

    /**
     * 发送人名称
     *
     * @param senderName 发送人名称
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildSenderName(String senderName) {
        info.setSenderName(senderName);
        return this;
    }

    /**
     * 发送人id
     *
     * @param senderId 发送人id
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildSenderId(Long senderId) {
        info.setSenderId(senderId);
        return this;
    }

    /**
     * 消息关联的实体标识
     *
     * @param entityName 实体标识, 如 hric_initplan
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildEntityName(String entityName) {
        info.setEntityName(entityName);
        return this;
    }

    /**
     * 消息关联的数据id
     *
     * @param entityId 数据id
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildEntityId(Long entityId) {
        info.setEntityId(entityId);
        return this;
    }

    /**
     * 消息内容
     *
     * @param content 内容
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildContent(String content) {
        info.setContent(content);
        return this;
    }

    /**
     * 消息标题
     *
     * @param title 标题
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildTitle(String title) {
        info.setTitle(title);
        return this;
    }

    /**
     * 消息标签
     *
     * @param tag 标签
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildTag(String tag) {
        info.setTag(tag);
        return this;
    }

    /**
     * 接收人手机号
     *
     * @param phones 手机号
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildPhone(List<String> phones) {
        info.setPhone(phones);
        return this;
    }

    /**
     * 消息渠道
     *
     * @param channels 渠道, 如 mcenter
     * @return 当前构建器
     */
    public InitMessageInfoBuilder buildMessageChannelList(String... channels) {
        info.setMessageChannelList(new ArrayList<>(Arrays.asList(channels)));
        return this;
    }

    /**
     * 构建消息信息
     *
     * @return 消息信息
     */
    public InitMessageInfo build() {
        return info;
    }
}
