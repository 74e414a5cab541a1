// Stand-in for the host platform's parameter reader; custom parameters are fed by the host/tests.
package kd.bos.param.impl;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.entity.param.CustomParam;

public class ParameterReaderServiceImpl {
    private static final Map<String, String> CUSTOM = new ConcurrentHashMap<>();

    public Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> result = new HashMap<>();
        for (String key : param.getSearchKeySet()) {
            if (CUSTOM.containsKey(key)) result.put(key, CUSTOM.get(key));
        }
        return result;
    }

    public static void setCustomParameter(String key, String value) {
        if (value == null) {
            CUSTOM.remove(key);
        } else {
            CUSTOM.put(key, value);
        }
    }

    public static String getCustomParameter(String key) { return key == null ? null : CUSTOM.get(key); }
}
