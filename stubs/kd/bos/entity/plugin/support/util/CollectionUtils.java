// Stand-in for the host platform's collection utilities.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public final class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
}
