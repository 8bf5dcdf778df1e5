// Host platform stand-in (kd.bos): values cached for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> loader) {
        Map<Object, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, loader.get());
        }
        return (T) map.get(key);
    }
}
