/*
 * Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.DataStore;

/** The users of the host (entity bos_user) and the current one (RequestContext). */
public class UserServiceHelper {

    private static final String USER_ENTITY = "bos_user";

    /** The id of the current user. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The current user's bos_user object. A user the host data does not hold is given as an object
     * with the current id and name only.
     */
    public static DynamicObject getCurrentUser(String selectProperties) {
        long userId = getCurrentUserId();
        DynamicObject user = DataStore.get(USER_ENTITY, userId);
        if (user == null) {
            user = new DynamicObject(EntityMetadataCache.getDataEntityType(USER_ENTITY));
            user.set("id", userId);
            user.set("name", RequestContext.get().getUserName());
        }
        return user;
    }

    /** The users of these ids (unknown ids skipped), each as a map of its field values. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        if (userIds == null) {
            return users;
        }
        for (Long userId : userIds) {
            DynamicObject user = userId == null ? null : DataStore.get(USER_ENTITY, userId);
            if (user == null) {
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty property : user.getDataEntityType().getProperties()) {
                Object value = user.get(property.getName());
                values.put(property.getName(), value instanceof kd.bos.dataentity.entity.ILocaleString
                    ? ((kd.bos.dataentity.entity.ILocaleString) value).getLocaleValue() : value);
            }
            users.add(values);
        }
        return users;
    }
}
