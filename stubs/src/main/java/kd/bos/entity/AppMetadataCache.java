/*
 * Stand-in for the platform class kd.bos.entity.AppMetadataCache, written from this project's callers.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.MetadataFiles;

/**
 * Apps by number. An app is described like an entity, by a plain metadata file
 * "metadata/app/&lt;number&gt;.json" ({"number", "name", "homeNum", "dbRoute", "menus"}) shipped by the module
 * that owns the app.
 */
public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    /** The app of that number; an error when no file describes it. */
    public static AppInfo getAppInfo(String appNumber) {
        return APPS.computeIfAbsent(appNumber, number -> {
            JSONObject metadata = MetadataFiles.read("app/" + number);
            return new AppInfo(number, new LocaleString(metadata.getString("name")), metadata.getString("homeNum"),
                metadata.getString("dbRoute"));
        });
    }

    /**
     * A menu of an app (by the app's id or number and the menu's id, exactly as given), from the
     * app file's "menus" ({"id", "name", "shortcutIcon", ...}); null when there is no such menu.
     */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        if (appId == null || menuId == null || !MetadataFiles.exists("app/" + appId)) {
            return null;
        }
        JSONArray menus = MetadataFiles.read("app/" + appId).getJSONArray("menus");
        for (int i = 0; menus != null && i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            if (menuId.equals(menu.getString("id"))) {
                return new AppMenuInfo(menuId, new LocaleString(menu.getString("name")), menu.getString("shortcutIcon"));
            }
        }
        return null;
    }
}
