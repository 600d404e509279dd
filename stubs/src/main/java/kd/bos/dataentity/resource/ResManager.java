package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Stand-in for the hosting platform's multi-language resources: returns the given default text;
 * when arguments are passed, the text is formatted with them (String.format, or MessageFormat
 * for "{0}" placeholders).
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (text.contains("%")) {
                return String.format(text, args);
            }
            if (text.contains("{0")) {
                return MessageFormat.format(text, args);
            }
        } catch (IllegalArgumentException e) {
            return text;
        }
        return text;
    }
}
