// Stand-in internals: an in-memory page cache; each value put is recorded for the start to print.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    /** A cache holding the given values. */
    public PageCache(Map<String, Object> seed) {
        if (seed != null) {
            seed.forEach((key, value) -> values.put(key, value == null ? null : value.toString()));
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("key", key);
        detail.put("value", value);
        Recorder.record("pageCache", detail);
    }
}
