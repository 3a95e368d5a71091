/*
 * Stand-in for the platform class kd.bos.entity.operate.DefaultEntityOperate, written from this project's callers.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/** An operation on the form's entity (save, delete, submit ...). */
public class DefaultEntityOperate extends FormOperate {

    public DefaultEntityOperate(String operateKey, LocaleString operateName, IFormView view) {
        super(operateKey, operateName, view);
    }
}
