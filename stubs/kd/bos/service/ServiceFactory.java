// Stand-in for the host platform's service locator (static registry).
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.log.api.*;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ILogService.class, new MemoryLogService());
    }

    public static <T> T getService(Class<T> type) { return type.cast(SERVICES.get(type)); }

    public static <T> void register(Class<T> type, T service) {
        if (service == null) {
            SERVICES.remove(type);
        } else {
            SERVICES.put(type, service);
        }
    }
}
