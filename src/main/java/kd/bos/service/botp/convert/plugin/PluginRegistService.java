/*
 * Keeps a process-wide, thread-safe registry from plugin class path to its PluginPositionEnum
 * value; registering a path again overwrites its position.
 */
package kd.bos.service.botp.convert.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.constants.PluginPositionEnum;

public class PluginRegistService {
    private static Map<String, Integer> pluginMap = new ConcurrentHashMap<>();
    public static void registerPlugin(String classPath, PluginPositionEnum position) {
        pluginMap.put(classPath, position.getValue());
    }
    /**
     * Returns the live registry map itself, so changes through it affect every reader.
     */
    public static Map<String, Integer> getPluginMap() {
        return pluginMap;
    }
}
