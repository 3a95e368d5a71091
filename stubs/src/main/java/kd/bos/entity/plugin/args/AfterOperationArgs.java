/*
 * Stand-in for the platform class kd.bos.entity.plugin.args.AfterOperationArgs, written from this project's callers.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation's transaction ended: the key and the objects it saved. */
public class AfterOperationArgs extends BeginOperationTransactionArgs {

    private static final long serialVersionUID = 1L;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
