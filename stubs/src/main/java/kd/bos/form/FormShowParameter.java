/*
 * Stand-in for the platform class kd.bos.form.FormShowParameter, written from this project's callers.
 */
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What to open: form id, caption, custom parameters, open style, the page it gets. */
public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String caption;
    private String appId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private boolean hasRight;
    private boolean showTitle = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The page the form gets, known from the start (as on the platform) so callers can keep it before showing it. */
    public String getPageId() {
        if (pageId == null) {
            pageId = kd.bos.standin.FormHost.newPageId(formId);
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** This parameter itself (the platform hands it on to embedded forms). */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
