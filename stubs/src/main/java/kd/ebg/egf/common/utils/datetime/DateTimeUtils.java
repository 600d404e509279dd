package kd.ebg.egf.common.utils.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the gateway framework's date-time formatting helper.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** Formats the date with a SimpleDateFormat pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
