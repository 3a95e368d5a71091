/*
 * Stand-in for the platform class kd.bos.mutex.impl.MutexLockInfo, written from this project's callers.
 */
package kd.bos.mutex.impl;

/** What a mutex locks: an object of an entity for an operation, in a group. */
public class MutexLockInfo {

    private final String dataObjId;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String groupId;

    public MutexLockInfo(String dataObjId, String netCtrlId, String opName, String entityKey, String operationKey,
        boolean strict, String groupId) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.groupId = groupId;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }
}
