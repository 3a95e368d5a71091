/*
 * Stand-in for the platform class kd.hr.hbp.opplugin.web.HRDataBaseOp, written from this project's callers.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** The HR base layer's operation plug-in: adds validators and acts inside the operation's transaction. */
public class HRDataBaseOp {

    private OperateOption option = OperateOption.create();

    /** The options the operation was started with (a form's operation: those its plug-ins set). */
    public OperateOption getOption() {
        return option;
    }

    /** The host hands the operation's options in before the plug-in's events. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
