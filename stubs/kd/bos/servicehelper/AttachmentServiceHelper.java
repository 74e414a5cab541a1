// Stand-in for the host platform's attachment service: attachment panel items per bill, fed by the host/tests.
package kd.bos.servicehelper;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;

public final class AttachmentServiceHelper {
    private static final Map<String, Map<String, List<AttachmentItemInfo>>> STORE = new ConcurrentHashMap<>();

    public static void addAttachment(String formId, Object billPk, String panelKey, AttachmentItemInfo item) {
        STORE.computeIfAbsent(key(formId, billPk), k -> new LinkedHashMap<>())
                .computeIfAbsent(panelKey, k -> new ArrayList<>()).add(item);
    }

    public static Map<String, List<AttachmentItemInfo>> getAttachmentPanelInfos(String formId, Object billPk) {
        Map<String, List<AttachmentItemInfo>> result = new LinkedHashMap<>();
        Map<String, List<AttachmentItemInfo>> panels = STORE.get(key(formId, billPk));
        if (panels != null) {
            panels.forEach((panel, items) -> result.put(panel, new ArrayList<>(items)));
        }
        return result;
    }

    public static void clear() { STORE.clear(); }

    private static String key(String formId, Object billPk) { return formId + "#" + billPk; }
}
