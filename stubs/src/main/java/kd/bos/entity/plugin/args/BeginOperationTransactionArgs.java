/*
 * Stand-in for the platform class kd.bos.entity.plugin.args.BeginOperationTransactionArgs, written from this project's callers.
 */
package kd.bos.entity.plugin.args;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation's transaction began: the key and the objects it saves. */
public class BeginOperationTransactionArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey);
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
