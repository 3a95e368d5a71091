/*
 * Stand-in for the platform class kd.bos.form.IFormView, written from this project's callers.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** An open form: its model, controls, page cache, parameters, and what it shows the user. */
public interface IFormView {

    String getPageId();

    String getFormId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getMainView();

    IFormView getParentView();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    IFormView getViewNoPlugin(String pageId);

    void updateView();

    void updateView(String key);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);
}
