/*
 * Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

/** Permission look-ups, answered from the host data (bos_user, perm_userperm). */
public class PermissionServiceHelper {

    /**
     * Whether the user is an administrator: the admin flag of the user's bos_user object. An unknown
     * user is no administrator.
     */
    public static boolean isAdminUser(long userId) {
        DynamicObject user = DataStore.get("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    /**
     * Whether the user holds a permission item on an entity: an administrator holds every item,
     * anyone else the items granted to him (host data perm_userperm: user, entity, permitem).
     *
     * @param userId the user
     * @param appId the app the entity belongs to (the stand-in grants per entity, across apps)
     * @param entityNumber the entity (form) the item is checked on
     * @param permItemId the permission item
     * @return whether the user may
     */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        if (isAdminUser(userId)) {
            return true;
        }
        return !DataStore.find("perm_userperm", new QFilter("user", QCP.equals, userId),
            new QFilter("entity", QCP.equals, entityNumber), new QFilter("permitem", QCP.equals, permItemId)).isEmpty();
    }
}
