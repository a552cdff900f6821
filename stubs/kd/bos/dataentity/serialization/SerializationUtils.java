// Stand-in for the host platform's API (kd.bos): JSON (de)serialisation.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    /** A data object is written as its properties: a reference as an object, an entry as a list. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj, new java.util.HashSet<>()));
    }

    private static Object plain(Object v, java.util.Set<Object> open) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject obj = (kd.bos.dataentity.entity.DynamicObject) v;
            if (!open.add(System.identityHashCode(obj))) {
                return java.util.Map.of("id", obj.getPkValue()); // a reference back to an object being written
            }
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            obj.values().forEach((k, x) -> map.put(k, plain(x, open)));
            open.remove(System.identityHashCode(obj));
            return map;
        }
        if (v instanceof java.util.Collection) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.Collection<?>) v).forEach(x -> list.add(plain(x, open)));
            return list;
        }
        return v;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
