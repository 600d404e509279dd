package kd.ebg.egf.common.utils.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the gateway framework's java.util.Date helper.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /** Formats the date with a SimpleDateFormat pattern; null gives null. */
    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses the text with a SimpleDateFormat pattern (strictly); a text that does not fit throws. */
    public static Date string2Date(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("date '" + text + "' does not match " + pattern, e);
        }
    }
}
