/*
 * Stand-in for the platform class kd.bos.entity.operate.Save, written from this project's callers.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/** The save operation. */
public class Save extends DefaultEntityOperate {

    public Save(String operateKey, LocaleString operateName, IFormView view) {
        super(operateKey, operateName, view);
    }
}
