/*
 * Stand-in for the platform class kd.bos.servicehelper.devportal.AppMetaServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.standin.MetadataFiles;

/**
 * Reads app designs. An app is described by "metadata/app/&lt;id or number&gt;.json"; its "menus" are
 * {"id", "name", "formId", "parameter", "shortcutIcon"}.
 */
public class AppMetaServiceHelper {

    /** The design of an app, or null when no file describes it. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean loadAll) {
        if (appId == null || !MetadataFiles.exists("app/" + appId)) {
            return null;
        }
        AppMetadata metadata = new AppMetadata(appId);
        JSONArray menus = MetadataFiles.read("app/" + appId).getJSONArray("menus");
        for (int i = 0; menus != null && i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            Object parameter = menu.get("parameter");
            metadata.getAppMenus().add(new AppMenuElement(menu.getString("id"), menu.getString("formId"),
                parameter == null ? null : parameter instanceof String ? (String) parameter : JSONObject.toJSONString(parameter)));
        }
        return metadata;
    }
}
