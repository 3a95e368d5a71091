/*
 * Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.param.AppParam;
import kd.bos.standin.DataStore;

/**
 * The system parameters: an app's parameters per organisation (and view type, account book), and the
 * public parameters of the tenant. They are host data (entity bos_sysparameter: app, org, view type,
 * account book, parameters as JSON; the public ones have no app).
 */
public class SystemParamServiceHelper {

    private static final String PARAM_ENTITY = "bos_sysparameter";

    /**
     * Rows are matched on app and organisation only, so the stored view type and account book play
     * no part here, and a save under another view type replaces the same row; the platform keeps
     * these apart.
     */
    private static DynamicObject find(String appId, long orgId) {
        String app = appId == null ? "" : appId;
        for (DynamicObject row : DataStore.find(PARAM_ENTITY)) {
            String rowApp = row.getString("appid") == null ? "" : row.getString("appid").trim();
            if (rowApp.equals(app) && row.getLong("orgid") == orgId) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, Object> values(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        String json = row == null ? null : row.getString("parameters");
        if (json != null && !json.trim().isEmpty()) {
            values.putAll(JSON.parseObject(json));
        }
        return values;
    }

    /** One parameter of an app for the organisation of the AppParam, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        return values(find(appParam.getAppId(), appParam.getOrgId() == null ? 0L : appParam.getOrgId())).get(name);
    }

    /** The tenant's public parameters. */
    public static Map<String, Object> loadPublicParametersFromCache() {
        return values(find("", 0L));
    }

    /** Saves (merges) parameters of an app for an organisation. */
    public static ApiResult saveAppParameter(String appId, String viewType, long orgId, Long actBookId,
                                             Map<String, Object> parameters) {
        DynamicObject row = find(appId, orgId);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(PARAM_ENTITY));
            row.set("appid", appId);
            row.set("orgid", orgId);
        }
        Map<String, Object> values = values(row);
        if (parameters != null) {
            values.putAll(parameters);
        }
        row.set("viewtype", viewType);
        row.set("actbookid", actBookId == null ? 0L : actBookId);
        row.set("parameters", new JSONObject(values).toJSONString());
        DataStore.save(row);
        return ApiResult.success(values);
    }
}
