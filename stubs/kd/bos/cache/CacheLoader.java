// Stand-in for the host platform's cache loader.
package kd.bos.cache;

public interface CacheLoader<T> {
    T load();
}
