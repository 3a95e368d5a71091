/*
 * Stand-in for the platform class kd.bos.portal.util.OpenPageUtils, written from this project's callers.
 */
package kd.bos.portal.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.MetadataFiles;

/**
 * Opens pages of the portal: menus of apps, apps, tabs. A menu comes from its app's file (see
 * AppMetaServiceHelper); a menu whose form is an entity opens that entity's list, any other menu
 * its form, in a new main tab.
 */
public class OpenPageUtils {

    /** Opens a menu of an app, the parameters (may be null) handed to the page as its custom parameters. */
    public static void openMenu(IFormView view, String menuId, String appId, Map<String, Object> params) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        AppMenuElement menu = null;
        for (int i = 0; app != null && i < app.getAppMenus().size(); i++) {
            if (app.getAppMenus().get(i).getId().equals(menuId)) {
                menu = app.getAppMenus().get(i);
            }
        }
        if (menu == null || menu.getFormId() == null) {
            FormHost.notice("error", "No menu " + menuId + " in app " + appId);
            return;
        }
        FormShowParameter parameter;
        String formId = menu.getFormId();
        if (MetadataFiles.exists(formId) && MetadataFiles.read(formId).containsKey("kind")) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(formId);
            parameter = list;
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(formId);
        }
        parameter.setAppId(appId);
        if (menu.getParameter() != null && !menu.getParameter().isEmpty()) {
            JSONObject.parseObject(menu.getParameter()).forEach(parameter::setCustomParam);
        }
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * Opens an app's portal page (its home page, "appmainnumber" of the parameters) with a page of it.
     * The portal is the host's own page, not run in the stand-in: the user is told the app opened.
     */
    public static void openAppAndPage(String appId, String pageFormId, Map<String, Object> params, IFormView view) {
        Object name = params == null ? null : params.get("appname");
        FormHost.notice("opened app", (name == null ? appId : name + " (" + appId + ")")
            + (pageFormId == null ? "" : " page " + pageFormId));
    }

    /** Brings the tab of a page to the front. */
    public static void activeTab(String pageId, IFormView view) {
        if (view instanceof AbstractFormView && !((AbstractFormView) view).isClosed()) {
            FormHost.focus((AbstractFormView) view);
            FormHost.notice("active tab", view.getFormId() + " [" + pageId + "]");
        }
    }
}
