package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存服务
 */
public class ImcSaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        SaveServiceHelper.update(objects);
    }
}
