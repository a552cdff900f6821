// Stand-in for the host platform's API (kd.bos): the current user's permissions, as the scenario's
// "user" gives them ("perms": a list of "<entity>/<permission item>", none = all; "orgs": the
// permitted org ids, none = every org; "admin": false for a plain user).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static Set<String> perms;

    /** Set by the runner from the scenario's user; null grants every permission. */
    public static void setPerms(Collection<String> granted) {
        perms = granted == null ? null : new HashSet<>(granted);
    }

    private static JSONObject user() {
        return Runner.user() == null ? new JSONObject() : Runner.user();
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = getUserHasPermOrgs(userId);
        boolean inOrg = orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId);
        return inOrg && (perms == null || perms.contains(entityNum + "/" + permItemId)) ? 1 : 0;
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        com.alibaba.fastjson.JSONArray orgs = user().getJSONArray("orgs");
        return new HasPermOrgResult(orgs == null, orgs == null ? new ArrayList<>() : new ArrayList<>(orgs.toJavaList(Long.class)));
    }

    public static boolean isSuperUser(long userId) {
        return !Boolean.FALSE.equals(user().getBoolean("admin"));
    }

    public static boolean isAdminUser(long userId) {
        return isSuperUser(userId);
    }
}
