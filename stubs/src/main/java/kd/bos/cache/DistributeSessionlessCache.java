/*
 * Stand-in for the platform class kd.bos.cache.DistributeSessionlessCache, written from this project's callers.
 */
package kd.bos.cache;

/** A cache shared by all requests and background jobs. */
public interface DistributeSessionlessCache {

    <T> T get(String key);

    void put(String key, Object value);

    void remove(String key);
}
