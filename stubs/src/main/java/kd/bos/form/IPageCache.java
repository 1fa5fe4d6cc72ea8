// Stand-in of the platform class kd.bos.form.IPageCache: text values kept for one page (standin.PageCache keeps them in memory).
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
