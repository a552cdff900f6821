// Stand-in for the host platform's API (kd.bos): the current user's function permissions, as the
// scenario's "user" gives them ("perms": a list of "<entity>/<permission item>"; none = all).
package kd.bos.servicehelper.permission;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {
    private static Set<String> perms;

    /** Set by the runner from the scenario's user; null grants every permission. */
    public static void setPerms(Collection<String> granted) {
        perms = granted == null ? null : new HashSet<>(granted);
    }

    /** 1 when the user holds the permission item on the entity, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return perms == null || perms.contains(entityNum + "/" + permItemId) ? 1 : 0;
    }
}
