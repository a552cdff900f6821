// Stand-in for the host platform's API (kd.bos): applications, read from the store's bos_app rows
// (number, name).
package kd.bos.entity;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app with this number, or null. */
    public static AppInfo getAppInfo(String appId) {
        for (DynamicObject app : Store.all("bos_app")) {
            if (app.getString("number").equals(appId)) {
                return new AppInfo(app.getString("name"));
            }
        }
        return null;
    }
}
