package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 工具
 */
public class DynamicObjectUtil {

    /**
     * 取基础资料的主键：传入基础资料对象或主键值，为空时返回 0
     */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.valueOf(value.toString().trim());
    }

    /**
     * 对象的实体是否有该字段
     */
    public static boolean checkDynamicObjectHasField(DynamicObject obj, String field) {
        return obj.containsProperty(field);
    }
}
