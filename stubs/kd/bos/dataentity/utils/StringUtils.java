// Stand-in for the host platform's string utilities.
package kd.bos.dataentity.utils;

import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StringUtils {
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean equals(String a, String b) { return Objects.equals(a, b); }
    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }
    public static String join(Object[] arr, String sep) { return Arrays.stream(arr).map(o -> Objects.toString(o, "")).collect(Collectors.joining(sep)); }
    public static String[] split(String s, String sep) { return s.split(Pattern.quote(sep), -1); }
    public static boolean isNumeric(String s) { return s != null && s.matches("\\d+"); }
}
