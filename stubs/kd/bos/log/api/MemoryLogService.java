// Stand-in for the host platform's business operation log service: keeps the logs in memory; tests read them back.
package kd.bos.log.api;

import java.util.*;

public class MemoryLogService implements ILogService {
    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    @Override
    public void addBatchLog(List<AppLogInfo> logs) {
        if (logs != null) {
            synchronized (LOGS) {
                LOGS.addAll(logs);
            }
        }
    }

    public static List<AppLogInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    public static void clear() {
        synchronized (LOGS) {
            LOGS.clear();
        }
    }
}
