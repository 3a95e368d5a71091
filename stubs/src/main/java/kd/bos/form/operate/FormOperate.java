/*
 * Stand-in for the platform class kd.bos.form.operate.FormOperate, written from this project's callers.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/** An operation run on a form: its key, name, options and the view it runs on. */
public class FormOperate {

    private final String operateKey;
    private final LocaleString operateName;
    private final OperateOption option = OperateOption.create();
    private final IFormView view;

    public FormOperate(String operateKey, LocaleString operateName, IFormView view) {
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }
}
