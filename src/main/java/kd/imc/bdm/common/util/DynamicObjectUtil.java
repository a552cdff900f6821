/*
 * Converts between DynamicObject entities and JSON, maps, beans and other entities, reading
 * references as primary keys. The JSON pair recurses over entry collections: dynamicObject2Json
 * turns each collection into an array of row objects, and json2DynamicObjectContainItems rebuilds
 * rows from such arrays, so the output of one can be fed to the other. Copying and bean conversion
 * match fields by property name only.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.alibaba.fastjson.util.TypeUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * DynamicObject 工具
 */
public class DynamicObjectUtil {

    /**
     * 取基础资料的主键：传入基础资料对象或主键值，为空时返回 0
     */
    public static Long getDynamicObjectLongValue(Object value) {
        // A reference object is unwrapped to its primary key first, so the number and string
        // branches below handle both forms.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        // Non-numeric text throws NumberFormatException, and a Number is truncated by longValue,
        // so 12.9 becomes 12.
        return Long.valueOf(value.toString().trim());
    }

    /**
     * 对象的实体是否有该字段
     */
    public static boolean checkDynamicObjectHasField(DynamicObject obj, String field) {
        return obj.containsProperty(field);
    }

    /**
     * 对象转 JSON：引用取主键，分录为行的数组，主键一并带上
     */
    public static JSONObject dynamicObject2Json(DynamicObject obj) {
        // The true flag keeps insertion order, so keys appear in the entity's property order.
        JSONObject json = new JSONObject(true);
        obj.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(dynamicObject2Json(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                // A single reference collapses to its primary key, and its own fields are not
                // expanded.
                value = ((DynamicObject) value).getPkValue();
            }
            json.put(name, value);
        });
        return json;
    }

    /**
     * 把 JSON 的值（含分录行）写入对象中同名的属性
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject obj) {
        for (String name : json.keySet()) {
            Object value = json.get(name);
            // "id" is let through even when it is not a declared property, so the primary key in
            // the JSON gets written; other unknown keys are skipped silently.
            if (!"id".equals(name) && !obj.containsProperty(name)) {
                continue;
            }
            if (value instanceof JSONArray && obj.get(name) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                // Existing rows are cleared and rebuilt from the array, so the result mirrors the
                // JSON rows instead of merging with them, and an empty array empties the entry.
                // Each element must be a JSONObject, or the cast fails.
                rows.clear();
                for (Object row : (JSONArray) value) {
                    json2DynamicObjectContainItems((JSONObject) row, rows.addNew());
                }
            } else {
                // Values are set as given, so a reference field receives whatever the JSON holds,
                // for example a primary key produced by dynamicObject2Json.
                obj.set(name, value);
            }
        }
    }

    /**
     * 把源对象的同名属性复制到目标对象（主键除外）
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Looping over the target's properties means source fields the target lacks are
            // ignored. References and entry collections are set exactly as source.get returns
            // them.
            if (!"id".equals(name) && source.containsProperty(name)) {
                target.set(name, source.get(name));
            }
        }
    }

    /**
     * 按字段名把对象的同名属性转为 Java 对象
     */
    public static Object dynamicObject2Bean(Class<?> beanClass, DynamicObject obj) {
        try {
            // The bean class needs a no-argument constructor; without one the failure surfaces as
            // IllegalArgumentException carrying the class name.
            Object bean = beanClass.getDeclaredConstructor().newInstance();
            for (Field field : beanClass.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && obj.containsProperty(field.getName())) {
                    // fastjson casts the property value to the field's type, and a null result
                    // leaves the field at its default. Only declared fields are scanned, so
                    // inherited fields are never filled.
                    Object value = TypeUtils.castToJavaBean(obj.get(field.getName()), field.getType());
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(bean, value);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(beanClass.getName(), e);
        }
    }

    /**
     * 对象数组转为 Map 列表（字段名 → 值，基础资料取主键）；containsId 为 true 时带上主键 id
     */
    public static java.util.List<java.util.Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objects, boolean containsId) {
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>(objects.length);
        for (DynamicObject obj : objects) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            if (containsId) {
                // The id goes in first so it leads the map; if the properties also include "id",
                // the loop below overwrites the value but keeps that position.
                map.put("id", obj.getPkValue());
            }
            for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
                Object v = obj.get(property.getName());
                // Only direct references collapse to primary keys; entry collections are put into
                // the map as returned.
                map.put(property.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            list.add(map);
        }
        return list;
    }
}
