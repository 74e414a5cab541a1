// Stand-in for the host platform's per-thread cache.
package kd.bos.cache;

import java.util.*;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, CacheLoader<T> loader) {
        Map<String, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = loader.load();
        map.put(key, value);
        return value;
    }

    public static void clear() { CACHE.remove(); }
}
