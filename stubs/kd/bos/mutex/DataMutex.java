// Stand-in for the host platform's data mutex service, using one in-memory lock table.
package kd.bos.mutex;

import java.io.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {
    private record Lock(String entityKey, String dataObjId) {}

    private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() { return new DataMutex(); }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> req : requests) {
            String entityKey = str(req.get("entityKey"));
            String dataObjId = str(req.get("dataObjId"));
            String key = entityKey + "/" + req.get("groupId") + "/" + dataObjId;
            result.put(dataObjId, LOCKS.putIfAbsent(key, new Lock(entityKey, dataObjId)) == null);
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> requests) {
        for (Map<String, Object> req : requests) LOCKS.remove(req.get("entityKey") + "/" + req.get("groupId") + "/" + req.get("dataObjId"));
    }

    public boolean forcerelease(String dataObjId, String entityKey, String operationKey) {
        return LOCKS.values().removeIf(l -> String.valueOf(entityKey).equals(l.entityKey())
                && String.valueOf(dataObjId).equals(l.dataObjId()));
    }

    @Override
    public void close() throws IOException {}

    private static String str(Object o) { return o == null ? "null" : o.toString(); }
}
