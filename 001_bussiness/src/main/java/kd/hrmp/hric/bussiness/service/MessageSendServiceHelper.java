/*
 * Queues user notifications as an asynchronous task and later sends them to the message center.
 * buildTaskMessage creates a message addressed to a task's leader. saveMessage serializes a list
 * of messages to JSON and stores it under messageParams in a message-notice async task.
 * sendMessages, called when that task executes, parses the JSON back and sends each message that
 * has receivers.
 */
package kd.hrmp.hric.bussiness.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hrmp.hric.common.InitMessageInfoBuilder;
import kd.hrmp.hric.common.bean.InitMessageInfo;
import kd.hrmp.hric.common.constants.AsyncTaskSceneConstants;

/**
 * 消息发送服务类：消息先保存为消息通知异步任务（hric_asynctask），由异步任务发送到消息中心
 */
public class MessageSendServiceHelper {

    private static final Log LOG = LogFactory.getLog(MessageSendServiceHelper.class);

    /**
     * 异步任务参数中消息列表的键
     */
    public static final String MESSAGE_PARAMS = "messageParams";

    /**
     * 任务消息打开的页面
     */
    private static final String TASK_FORM = "hric_inittaskform";

    /**
     * 保存消息：作为一个待执行的消息通知异步任务，由 {@link AsyncTaskServiceHelper#startJob()} 发送
     *
     * @param messageInfos 消息
     */
    public static void saveMessage(List<InitMessageInfo> messageInfos) {
        // Null or empty lists create no async task.
        if (messageInfos == null || messageInfos.isEmpty()) {
            return;
        }
        // Circular-reference detection is disabled so that an object appearing twice is written
        // out in full rather than as a fastjson $ref. This lets parseArray in sendMessages rebuild
        // each message on its own.
        String json = JSON.toJSONString(messageInfos, SerializerFeature.DisableCircularReferenceDetect);
        // Each saved batch becomes its own async task, identified by a freshly generated string
        // id.
        AsyncTaskServiceHelper.createTaskAndSave(ImmutableMap.of(MESSAGE_PARAMS, json), ID.genStringId(), "",
                AsyncTaskSceneConstants.SCENE_MESSAGE_NOTICE);
    }

    /**
     * 构建任务消息：发给任务负责人，发送人为当前用户，打开任务页面
     *
     * @param task 任务
     * @param title 标题
     * @param tag 标签
     * @param content 内容
     * @return 消息
     */
    public static InitMessageInfo buildTaskMessage(DynamicObject task, String title, String tag, String content) {
        List<Long> receivers = new ArrayList<>();
        // With no leader the receiver list stays empty, and sendMessages later skips that message
        // with a warning.
        DynamicObject taskLeader = task.getDynamicObject("taskleader");
        if (taskLeader != null) {
            receivers.add(taskLeader.getLong("id"));
        }
        // The sender is the user logged in when the message is built, not when the async task
        // sends it.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");
        return new InitMessageInfoBuilder()
                .buildReceivers(receivers)
                .buildSenderName(currentUser.getString("name"))
                .buildSenderId(currentUser.getLong("id"))
                .buildEntityName(TASK_FORM)
                .buildEntityId(task.getLong("id"))
                .buildTitle(title)
                .buildTag(tag)
                .buildContent(content)
                .build();
    }

    /**
     * 发送消息到消息中心（消息通知异步任务执行时调用）
     *
     * @param messageJson 消息列表 JSON
     * @return 发送的消息数
     */
    static int sendMessages(String messageJson) {
        // fastjson returns null for empty text, which is reported as zero messages sent.
        List<InitMessageInfo> messageInfos = JSON.parseArray(messageJson, InitMessageInfo.class);
        if (messageInfos == null) {
            return 0;
        }
        int count = 0;
        for (InitMessageInfo info : messageInfos) {
            if (info.getReceivers() == null || info.getReceivers().isEmpty()) {
                LOG.warn("[HRIC] message \"{}\" has no receiver, not sent", info.getTitle());
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setUserIds(info.getReceivers());
            message.setSenderId(info.getSenderId());
            message.setSenderName(info.getSenderName());
            message.setTitle(info.getTitle());
            message.setContent(info.getContent());
            message.setTag(info.getTag());
            message.setEntityNumber(info.getEntityName());
            message.setBizDataId(info.getEntityId());
            // The notify type is the channel list joined by commas, so channels x and y give
            // "x,y". With no channels it falls back to mcenter.
            message.setNotifyType(info.getMessageChannelList() == null || info.getMessageChannelList().isEmpty()
                    ? "mcenter" : String.join(",", info.getMessageChannelList()));
            MessageCenterServiceHelper.sendMessage(message);
            // Only messages handed to the message center are counted, so skipped ones lower the
            // return value.
            count++;
        }
        return count;
    }
}
