// Stand-in for the host platform's push/draw helper: a form exists when the host registered it or its entity.
package kd.bos.entity.botp;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.entity.EntityMetadataCache;

public class PushAndDrawUtil {
    private static final Set<String> FORMS = ConcurrentHashMap.newKeySet();

    public static boolean isMetadataExist(String formId) { return formId != null && (FORMS.contains(formId) || EntityMetadataCache.getDataEntityType(formId) != null); }

    public static void registerForm(String formId) { FORMS.add(formId); }
}
