// Stand-in for the host platform's id generation helper.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {
    public static long genGlobalLongId() { return DB.genGlobalLongId(); }
    public static String genStringId() { return Long.toString(DB.genGlobalLongId(), 36); }
}
