package kd.ebg.receipt.common.core.utils;

/**
 * String checks used across the receipt code. Whitespace is content here: " " is not empty.
 */
public class EBGStringUtils {

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
