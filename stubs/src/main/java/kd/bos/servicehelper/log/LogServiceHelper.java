/*
 * Stand-in for the platform class kd.bos.servicehelper.log.LogServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.standin.DataStore;

/** Writes the application log; the stand-in keeps the entries as host data so they can be listed. */
public class LogServiceHelper {

    /** Writes an entry; it is kept as host data hbss_history_logview, the log list users read. */
    public static void addLog(AppLogInfo logInfo) {
        DynamicObject entry = new DynamicObject(EntityMetadataCache.getDataEntityType("hbss_history_logview"));
        entry.set("bizobj", logInfo.getBizObjID());
        entry.set("opname", logInfo.getOpName());
        entry.set("opdescription", logInfo.getOpDescription());
        entry.set("user", logInfo.getUserID() == null ? null : DataStore.get("bos_user", logInfo.getUserID()));
        entry.set("optime", logInfo.getOpTime());
        DataStore.save(entry);
    }
}
