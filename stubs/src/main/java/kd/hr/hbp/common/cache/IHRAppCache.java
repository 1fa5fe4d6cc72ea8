// Stand-in of the platform class kd.hr.hbp.common.cache.IHRAppCache: one named region of the application cache.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
