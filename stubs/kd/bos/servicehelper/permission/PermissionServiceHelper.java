// Stand-in for the host platform's permission helper; permissions are fed by the host/tests.
package kd.bos.servicehelper.permission;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * getAllPermOrgs ignores appId, entity and permItem and never reports all-org permission, unlike
 * the platform, which evaluates the user's stored grants.
 */
public final class PermissionServiceHelper {
    private static final Map<String, Boolean> BINDING_ADD_NEW = new ConcurrentHashMap<>();
    private static final Map<Long, List<Long>> USER_ORGS = new ConcurrentHashMap<>();

    public static boolean isBindingAddNewPermission(String entity) { return entity != null && BINDING_ADD_NEW.getOrDefault(entity, false); }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = Collections.unmodifiableList(new ArrayList<>(USER_ORGS.getOrDefault(userId, Collections.emptyList())));
        return new HasPermOrgResult() {
            public boolean hasAllOrgPerm() { return false; }
            public List<Long> getHasPermOrgs() { return orgs; }
        };
    }

    public static void setBindingAddNewPermission(String entity, boolean binding) { BINDING_ADD_NEW.put(entity, binding); }

    public static void setUserPermOrgs(long userId, List<Long> orgs) {
        if (orgs == null) {
            USER_ORGS.remove(userId);
        } else {
            USER_ORGS.put(userId, new ArrayList<>(orgs));
        }
    }

    public static void clear() {
        BINDING_ADD_NEW.clear();
        USER_ORGS.clear();
    }
}
