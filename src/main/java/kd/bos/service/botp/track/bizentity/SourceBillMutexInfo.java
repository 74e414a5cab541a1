/*
 * Records which mutex id holds each source bill, in a static map shared by all threads of the JVM.
 * putSourceBillMutexCache and removeSourceBillMutexCache update that map. An instance polls one
 * bill with getSourceBillMutexCache and remembers the holder, how many consecutive polls saw that
 * same holder and when the holder put its entry. The caller can then read whether the holder
 * persisted and whether its hold exceeds the time limit.
 */
package kd.bos.service.botp.track.bizentity;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class SourceBillMutexInfo {

    private static class Holder {

        private final String threadMutexId;
        private final long time;

        Holder(String threadMutexId, long time) {
            this.threadMutexId = threadMutexId;
            this.time = time;
        }

        String getThreadMutexId() {
            return threadMutexId;
        }

        long getTime() {
            return time;
        }
    }

    /**
     * Keys have the form entityNumber + "/" + billId. Each value is the holder's mutex id and the
     * time its entry was put.
     */
    private static final Map<String, Holder> CACHE = new ConcurrentHashMap<>();

    // 持有超过 10 分钟视为超时，可强制释放
    private static final long MAX_TIME_MS = 10 * 60 * 1000L;

    private String lastThreadMutexId;
    private long lockTime;
    private int sameCount;

    /**
     * All bill ids in one call get the same timestamp. Putting a key that is already present
     * replaces its holder and restarts its time.
     */
    public static void putSourceBillMutexCache(String threadMutexId, String entityNumber, String[] billIds) {
        long now = System.currentTimeMillis();
        for (String billId : billIds) {
            CACHE.put(entityNumber + "/" + billId, new Holder(threadMutexId, now));
        }
    }

    public static void removeSourceBillMutexCache(String entityNumber, String[] billIds) {
        for (String billId : billIds) {
            CACHE.remove(entityNumber + "/" + billId);
        }
    }

    // 从缓存刷新；持有者未变时累计次数
    public void getSourceBillMutexCache(String entityNumber, String billId) {
        Holder holder = CACHE.get(entityNumber + "/" + billId);
        String threadMutexId = holder == null ? null : holder.getThreadMutexId();
        // A missing entry counts as holder null, so consecutive polls of a free bill also increase
        // the count. For example, holders A, A, B give counts 1, 2, 1, since the first A differs
        // from the initial null.
        sameCount = Objects.equals(threadMutexId, lastThreadMutexId) ? sameCount + 1 : 1;
        lastThreadMutexId = threadMutexId;
        lockTime = holder == null ? 0L : holder.getTime();
    }

    public String getLastThreadMutexId() {
        return lastThreadMutexId;
    }

    public int getSameCount() {
        return sameCount;
    }

    public boolean isOverMaxTime() {
        // lockTime 0 means there was no holder at the last poll, which never counts as over time.
        // The elapsed time is measured against the clock at this call, not at the poll.
        return lockTime > 0 && System.currentTimeMillis() - lockTime > MAX_TIME_MS;
    }
}
