// In-memory log service registered in the stand-in ServiceFactory; tests read the logs back.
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
