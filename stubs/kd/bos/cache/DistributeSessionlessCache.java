// Stand-in for the host platform's API (kd.bos): a distributed cache region, here a map in the process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Long> counters = new ConcurrentHashMap<>();

    /** Adds one to the counter under the key and returns the new value. */
    public long inc(String key) {
        return counters.merge(key, 1L, Long::sum);
    }
}
