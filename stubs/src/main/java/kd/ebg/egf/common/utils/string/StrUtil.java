package kd.ebg.egf.common.utils.string;

/**
 * Stand-in for the gateway framework's blank-check helper.
 */
public final class StrUtil {

    private StrUtil() {
    }

    /** Null, "" or only whitespace. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }
}
