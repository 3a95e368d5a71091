/*
 * Stand-in for the platform class kd.bos.form.IFormView, written from this project's callers.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** An open form: its model, controls, page cache, parameters, and what it shows the user. */
public interface IFormView {

    String getPageId();

    String getFormId();

    String getEntityId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getMainView();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    <T extends Control> T getControl(String key);

    Control getRootControl();

    void addCustomControls(String... keys);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String operateKey);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void returnDataToParent(Object data);

    void close();

    void download(String url);

    void openUrl(String url);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String title);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener callBack, Map<Integer, String> buttonCaptions);
}
