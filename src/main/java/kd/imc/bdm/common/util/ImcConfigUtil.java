package kd.imc.bdm.common.util;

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
        DynamicObject config = QueryServiceHelper.queryOne("invsm_param_configuration", "config_value",
                new QFilter("config_type", "=", configType).and("config_key", "=", key).toArray());
        return config == null ? null : config.getString("config_value");
    }

    /**
     * 取配置值，没有时为 null
     */
    public static String getValue(CacheKeyEnum key) {
        return getValue(key.getConfigType(), key.getConfigKey());
    }
}
