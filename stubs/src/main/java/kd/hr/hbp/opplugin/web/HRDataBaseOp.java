/*
 * Stand-in for the platform class kd.hr.hbp.opplugin.web.HRDataBaseOp, written from this project's callers.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * The HR base layer's operation plug-in: adds validators, acts inside the operation's transaction and
 * after it; the operation's option is shared with its caller (a form reads back what is set on it).
 */
public class HRDataBaseOp {

    private OperateOption option = OperateOption.create();

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
