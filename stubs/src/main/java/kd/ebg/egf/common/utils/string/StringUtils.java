package kd.ebg.egf.common.utils.string;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the gateway framework's string helper.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** Null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Text of bytes that hold UTF-8 text (for example a key file's content); null gives null. */
    public static String byteToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** A message made fit for display: null becomes "", surrounding blanks are dropped. */
    public static String norm(String s) {
        return s == null ? "" : s.trim();
    }
}
