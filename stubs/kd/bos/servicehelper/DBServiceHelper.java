// Stand-in for the host platform's API (kd.bos): hands out new primary keys.
package kd.bos.servicehelper;

import host.Store;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
