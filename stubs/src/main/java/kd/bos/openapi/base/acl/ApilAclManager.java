/*
 * Stand-in for the platform class kd.bos.openapi.base.acl.ApilAclManager, written from this project's callers.
 */
package kd.bos.openapi.base.acl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The open-API service's access-control models, cached in process by the API's url. */
public class ApilAclManager {

    private static final Map<String, Object> ACL_MODELS = new ConcurrentHashMap<>();

    /** Drops the cached access-control model of the API of that url. */
    public static void removeApiAclModel(String url) {
        if (url != null) {
            ACL_MODELS.remove(url);
        }
    }
}
