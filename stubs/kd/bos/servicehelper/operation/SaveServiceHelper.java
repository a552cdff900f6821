// Stand-in for the host platform's API (kd.bos): writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }

    /** Saves through the entity's save operation. */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entity, DynamicObject[] objects) {
        // Runs with an empty plug-in list, so the entity's save plug-ins never run, unlike the
        // platform.
        return host.Operations.execute(new java.util.ArrayList<>(), entity, "save", objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
