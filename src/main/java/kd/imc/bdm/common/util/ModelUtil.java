/*
 * Copies map entries into a form's data model for keys that exist as properties of the form's
 * entity, and ignores all other keys.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单模型工具
 */
public class ModelUtil {

    /**
     * 把 map 中与表单字段同名的值写入模型
     */
    public static void setModelValueFromMap(Map<String, Object> map, AbstractFormPlugin plugin) {
        // Writes happen in the map's iteration order, which matters when one field's value depends
        // on another.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(plugin.getModel().getDataEntity(), entry.getKey())) {
                plugin.getModel().setValue(entry.getKey(), entry.getValue());
            }
        }
    }
}
