/*
 * Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;

/**
 * Runs an operation of an entity on objects. For now the stand-in saves ("save") or deletes
 * ("delete") straight through the store and reports success; the operation pipeline the form
 * metadata names (op plug-ins, validators, transaction events) comes later. Any other operation
 * fails with a message saying so.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] targets = objects == null ? new DynamicObject[0] : objects;
        if ("save".equals(operationKey)) {
            DataStore.save(targets);
        } else if ("delete".equals(operationKey)) {
            for (DynamicObject object : targets) {
                DataStore.deleteByIds(entityNumber, object.getPkValue());
            }
        } else {
            result.setSuccess(false);
            result.setMessage("Operation \"" + operationKey + "\" of \"" + entityNumber
                + "\" is not run by the stand-in yet (only save and delete are).");
            return result;
        }
        for (DynamicObject object : targets) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }
}
