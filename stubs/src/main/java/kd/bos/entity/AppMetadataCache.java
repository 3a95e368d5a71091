/*
 * Stand-in for the platform class kd.bos.entity.AppMetadataCache, written from this project's callers.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.MetadataFiles;

/**
 * Apps by number. An app is described like an entity, by a plain metadata file
 * "metadata/app/&lt;number&gt;.json" ({"number", "name", "dbRoute"}) shipped by the module that owns the app.
 */
public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    /** The app of that number; an error when no file describes it. */
    public static AppInfo getAppInfo(String appNumber) {
        return APPS.computeIfAbsent(appNumber, number -> {
            JSONObject metadata = MetadataFiles.read("app/" + number);
            return new AppInfo(number, metadata.getString("dbRoute"));
        });
    }
}
