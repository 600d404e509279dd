package kd.ebg.egf.common.utils.file;

/**
 * Stand-in for the gateway framework's path sanitizer against path traversal and injected
 * control characters.
 */
public final class CleanPathUtil {

    private CleanPathUtil() {
    }

    /**
     * Returns the path unchanged when it is safe, or "" when it climbs out through a ".." segment or
     * contains control characters (NUL, line breaks...). Null gives null.
     */
    public static String cleanString(String path) {
        if (path == null) {
            return null;
        }
        for (int i = 0; i < path.length(); i++) {
            if (Character.isISOControl(path.charAt(i))) {
                return "";
            }
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return "";
            }
        }
        return path;
    }
}
