/*
 * Stand-in for the platform class kd.hr.hbp.opplugin.web.HRDataBaseOp, written from this project's callers.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * The HR base layer's operation plug-in: adds validators, acts inside the operation's transaction and
 * after it, with the options the operation was run with (shared with its caller, a form reads back what
 * is set on them) and the result it hands back.
 */
public class HRDataBaseOp {

    private OperateOption option = OperateOption.create();

    private OperationResult operationResult = new OperationResult();

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** The operation's options and result (stand-in: set by the host before the plug-in's events). */
    public void operation(OperateOption option, OperationResult operationResult) {
        this.option = option == null ? OperateOption.create() : option;
        this.operationResult = operationResult;
    }
}
