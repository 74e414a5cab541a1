// Stand-in for the host platform's system parameter helper; public parameters are fed by the host/tests.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemParamServiceHelper {
    private static final Map<String, Object> PUBLIC = new ConcurrentHashMap<>();

    public static Object loadPublicParameterFromCache(String name) { return name == null ? null : PUBLIC.get(name); }

    public static void setPublicParameter(String name, Object value) {
        if (value == null) {
            PUBLIC.remove(name);
        } else {
            PUBLIC.put(name, value);
        }
    }
}
