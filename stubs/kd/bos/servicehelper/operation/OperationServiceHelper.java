// Stand-in for the host platform's API (kd.bos): runs an operation of an entity with the plug-ins
// the entity registers for it ("operations" in its metadata file).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.Metadata;
import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * option is never read in this stub, whereas the platform hands its settings to the operation.
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        List<Object> plugins = new ArrayList<>();
        for (String name : Metadata.of(entity).operationPlugins(opKey)) {
            try {
                plugins.add(Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return Operations.execute(plugins, entity, opKey, objs);
    }
}
