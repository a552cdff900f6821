// Stand-in for the host platform's API (kd.bos): users, read from the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The user's properties (name, phone, email...); empty for an unknown user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null ? new HashMap<>() : new HashMap<>(user.values());
    }
}
