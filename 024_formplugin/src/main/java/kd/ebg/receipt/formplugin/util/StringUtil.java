package kd.ebg.receipt.formplugin.util;

/**
 * Text checks of the form plug-ins.
 */
public class StringUtil {

    /**
     * True for null or "" (blanks count as text).
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
