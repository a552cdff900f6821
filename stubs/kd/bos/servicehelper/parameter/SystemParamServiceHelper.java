// Stand-in for the host platform's API (kd.bos): application parameters per org, read from the
// store's sys_app_param rows (app, org, key, value).
package kd.bos.servicehelper.parameter;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** A parameter of an app for an org, or null when not set. */
    public static Object loadAppParameterFromCache(String appId, long orgId, String key) {
        for (DynamicObject row : Store.all("sys_app_param")) {
            if (appId.equals(row.getString("app")) && orgId == row.getLong("org") && key.equals(row.getString("key"))) {
                return row.get("value");
            }
        }
        return null;
    }
}
