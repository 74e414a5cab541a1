// Stand-in for the host platform's report module registry; module status is fed by the host/tests.
package kd.bos.service.report.regist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReportRegistService {
    private static final Map<String, Boolean> STATUS = new ConcurrentHashMap<>();

    public static boolean getMoudleStatus(String module) { return module != null && STATUS.getOrDefault(module, false); }

    public static void setMoudleStatus(String module, boolean enabled) { STATUS.put(module, enabled); }
}
