package kd.bos.dataentity.utils;

/**
 * Stand-in for the hosting platform's string helpers (data-entity package).
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
