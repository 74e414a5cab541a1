// Stand-in for the host platform's conversion metadata service: one stable table id per (bill type, entity key).
package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {
    private static final Map<String, TableDefine> TABLES = new ConcurrentHashMap<>();

    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return TABLES.computeIfAbsent(entityNumber + "." + entityKey,
                k -> new TableDefine(DB.genGlobalLongId(), entityNumber, entityKey));
    }

    public static TableDefine loadTableDefine(Long tableId) {
        for (TableDefine table : TABLES.values()) {
            if (table.getTableId().equals(tableId)) {
                return table;
            }
        }
        return null;
    }
}
