/*
 * Part of the stand-in platform (not a platform class): the plug-in of the host's operation result page
 * bos_operationresult. The page shows the result message it is opened with (custom parameter
 * operateresult).
 */
package kd.bos.standin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationResultPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object message = getView().getFormShowParameter().getCustomParam("operateresult");
        getModel().setValue("message", message == null ? null : message.toString());
    }
}
