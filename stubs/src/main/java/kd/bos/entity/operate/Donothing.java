/*
 * Stand-in for the platform class kd.bos.entity.operate.Donothing, written from this project's callers.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/** An operation that does nothing itself: only its plug-ins act. */
public class Donothing extends DefaultEntityOperate {

    public Donothing(String operateKey, LocaleString operateName, IFormView view) {
        super(operateKey, operateName, view);
    }
}
