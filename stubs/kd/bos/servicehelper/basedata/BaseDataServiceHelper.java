// Stand-in for the host platform's base data control helper; control settings are fed by the host/tests.
package kd.bos.servicehelper.basedata;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers only from lists given to setBaseDataCtrl and ignores appId, unlike the platform, which
 * reads stored control settings.
 */
public final class BaseDataServiceHelper {
    private static final Map<String, List<Long>> CREATE_ORGS = new ConcurrentHashMap<>();

    public static boolean checkBaseDataCtrl(String entity) { return entity != null && CREATE_ORGS.containsKey(entity); }

    public static List<Long> getCreateOrgList(String entity, String appId) {
        List<Long> orgs = entity == null ? null : CREATE_ORGS.get(entity);
        return orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
    }

    public static void setBaseDataCtrl(String entity, List<Long> createOrgs) {
        if (createOrgs == null) {
            CREATE_ORGS.remove(entity);
        } else {
            CREATE_ORGS.put(entity, new ArrayList<>(createOrgs));
        }
    }
}
