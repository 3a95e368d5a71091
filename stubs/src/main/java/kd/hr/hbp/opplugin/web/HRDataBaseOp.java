/*
 * Stand-in for the platform class kd.hr.hbp.opplugin.web.HRDataBaseOp, written from this project's callers.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** The HR base layer's operation plug-in: adds validators and acts inside the operation's transaction. */
public class HRDataBaseOp {

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
