// Stand-in for the host platform's string utilities.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

    public static String join(Object[] arr, String sep) {
        if (arr == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0 && sep != null) {
                sb.append(sep);
            }
            if (arr[i] != null) {
                sb.append(arr[i]);
            }
        }
        return sb.toString();
    }

    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        if (sep == null || sep.isEmpty()) {
            return new String[]{s};
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(sep, start)) >= 0) {
            parts.add(s.substring(start, idx));
            start = idx + sep.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
