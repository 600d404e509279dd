package kd.ebg.egf.common.utils;

import java.util.regex.Pattern;

/**
 * Stand-in for the gateway framework's code checks.
 */
public final class CheckUtil {

    /** Letters and digits; the underscore that joins the parts of version ids (BOSH_DC) is allowed. */
    private static final Pattern NUMBER_WORD = Pattern.compile("[A-Za-z0-9_]+");

    private CheckUtil() {
    }

    /** Whether the text is a non-empty code of letters, digits and underscores. */
    public static boolean checkNumberWord(String text) {
        return text != null && NUMBER_WORD.matcher(text).matches();
    }
}
