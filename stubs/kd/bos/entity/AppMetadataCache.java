// Stand-in for the host platform's application metadata cache; apps are fed by the host/tests.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appNumber) { return appNumber == null ? null : APPS.get(appNumber); }

    public static void register(AppInfo app) { APPS.put(app.getNumber(), app); }
}
