// Stand-in of the platform class kd.hr.hbp.common.cache.HRAppCache: an in-memory application cache by region, emptied with the store.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Store;

public class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> REGIONS = new ConcurrentHashMap<>();

    static {
        Store.onReset(REGIONS::clear);
    }

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IHRAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, key -> new HRAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    /** A null value removes the key. */
    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
