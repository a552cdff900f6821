/*
 * Reads string values from invsm_param_configuration rows keyed by config_type and config_key,
 * querying the database on every call. The Map overload loads a whole type at once, and the
 * varargs getValue picks the first non-empty key from such a map, so callers can query once and
 * resolve fallbacks locally.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * 参数配置（invsm_param_configuration）
 */
public class ImcConfigUtil {

    /**
     * 取配置值，没有时为 null
     */
    public static String getValue(String configType, String key) {
        // Each call runs a query, because nothing is cached in this class.
        DynamicObject config = QueryServiceHelper.queryOne("invsm_param_configuration", "config_value",
                new QFilter("config_type", "=", configType).and("config_key", "=", key).toArray());
        return config == null ? null : config.getString("config_value");
    }

    /**
     * 取配置值，没有时为 null
     */
    public static String getValue(CacheKeyEnum key) {
        // Delegates using the enum's config type and config key.
        return getValue(key.getConfigType(), key.getConfigKey());
    }

    /**
     * 某类型下的全部配置：键 → 值
     */
    public static Map<String, String> getValue(String configType) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject config : QueryServiceHelper.query("invsm_param_configuration", "config_key,config_value",
                new QFilter("config_type", "=", configType).toArray())) {
            // If two rows of one type share a key, the row the query returns last wins.
            values.put(config.getString("config_key"), config.getString("config_value"));
        }
        return values;
    }

    /**
     * 清除某类型配置的缓存：取值直接读参数配置，不经缓存，无需清除
     */
    public static void removeCache(String configType) {
    }

    /**
     * 依次取各键的值，第一个有值的为准，都没有时为 null
     */
    public static String getValue(Map<String, String> values, String... keys) {
        for (String key : keys) {
            // Empty strings count as missing. For keys "a", "b" where a is empty and b is set, b's
            // value is returned; a null map throws NullPointerException.
            if (values.get(key) != null && !values.get(key).isEmpty()) {
                return values.get(key);
            }
        }
        return null;
    }
}
