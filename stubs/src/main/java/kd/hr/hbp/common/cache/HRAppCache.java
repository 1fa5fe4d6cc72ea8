// Stand-in of the platform class kd.hr.hbp.common.cache.HRAppCache: an in-memory application cache, one map per region.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IHRAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, key -> new HRAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
