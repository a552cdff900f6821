/*
 * Thin wrappers over SaveServiceHelper that accept arrays, lists or single objects; lists are
 * copied into arrays before saving or updating.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存服务
 */
public class ImcSaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }

    public static void update(DynamicObject object) {
        SaveServiceHelper.update(object);
    }

    public static void update(DynamicObject[] objects) {
        SaveServiceHelper.update(objects);
    }

    public static void update(List<DynamicObject> objects) {
        SaveServiceHelper.update(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 批量保存，返回保存后的对象
     */
    public static Object[] save(List<DynamicObject> objects) {
        return SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 保存单个对象，返回保存后的对象（带主键）
     */
    public static Object save(DynamicObject object) {
        // Saves a one-element array and returns the first element of the result.
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }
}
