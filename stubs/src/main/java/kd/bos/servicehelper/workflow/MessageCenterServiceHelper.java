/*
 * Stand-in for the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.workflow;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The message centre: a message sent to users is recorded as host data (entity bos_message). */
public class MessageCenterServiceHelper {

    /** Sends the message; returns the id of the recorded message. */
    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_message"));
        row.set("receivers", message.getUserIds() == null ? ""
            : message.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        row.set("senderid", message.getSenderId() == null ? 0L : message.getSenderId());
        row.set("sendername", message.getSenderName());
        row.set("title", message.getTitle());
        row.set("content", message.getContent());
        row.set("tag", message.getTag());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId() == null ? null : String.valueOf(message.getBizDataId()));
        row.set("channel", message.getNotifyType());
        row.set("sendtime", new Date());
        DataStore.save(row);
        return row.getLong("id");
    }
}
