/*
 * A process-local string cache that keeps each entry's expiry in a parallel map. Expired entries
 * are evicted lazily when read, never in the background.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用缓存
 */
public class CacheHelper {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /**
     * 过期时刻（毫秒）
     */
    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    public static String get(String key) {
        Long expire = EXPIRES.get(key);
        // An entry is still returned at its exact expiry millisecond, because only an expiry
        // strictly earlier than now evicts it.
        if (expire != null && expire < System.currentTimeMillis()) {
            remove(key);
        }
        return CACHE.get(key);
    }

    /**
     * @param timeout 有效时长（秒）
     */
    public static void put(String key, String value, int timeout) {
        CACHE.put(key, value);
        // The 1000L literal widens the product to long before it can overflow, and a timeout of 0
        // or less expires the entry on the next read after this millisecond.
        EXPIRES.put(key, System.currentTimeMillis() + timeout * 1000L);
    }

    public static void remove(String key) {
        CACHE.remove(key);
        EXPIRES.remove(key);
    }
}
