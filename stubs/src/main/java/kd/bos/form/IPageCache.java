/*
 * Stand-in for the platform class kd.bos.form.IPageCache, written from this project's callers.
 */
package kd.bos.form;

/** Values a page keeps between requests. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
