package kd.ebg.receipt.formplugin.util;

/**
 * Null-safe text comparisons of the form plug-ins' operation logs.
 */
public class StringUtils {

    /**
     * True when both are null, or both are text equal ignoring case.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equalsIgnoreCase(b);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
