// Stand-in for the host platform's API (kd.bos): object to JSON text, for logging.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
