/*
 * Null-safe emptiness checks; isBlank trims first.
 */
package kd.bos.util;

/**
 * Stand-in for the hosting platform's string helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
