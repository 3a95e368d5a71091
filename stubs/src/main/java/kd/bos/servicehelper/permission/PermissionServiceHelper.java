/*
 * Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/** Permission look-ups, answered from the host data (bos_user). */
public class PermissionServiceHelper {

    /**
     * Whether the user is an administrator: the admin flag of the user's bos_user object. An unknown
     * user is no administrator.
     */
    public static boolean isAdminUser(long userId) {
        DynamicObject user = DataStore.get("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }
}
