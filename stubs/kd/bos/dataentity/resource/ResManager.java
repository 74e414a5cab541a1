// Stand-in for the host platform's multilingual resource manager (returns the default-language text).
package kd.bos.dataentity.resource;

public final class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text == null || args == null || args.length == 0 ? text : String.format(text, args);
    }
}
