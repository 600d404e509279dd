/*
 * Converts stored values to dates, text, decimals and booleans, and compare() builds on them: it
 * unwraps references, enums and characters, then tries date, boolean and numeric comparison in
 * that order, and falls back to text.
 */
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the hosting platform's value conversions (part of the ORM stand-in): how stored
 * values are converted for the typed getters and compared by QFilter and order-by.
 */
public final class Values {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final Pattern DATE_COMPACT = Pattern.compile("\\d{8}");
    private static final Pattern DATE_TIME_COMPACT = Pattern.compile("\\d{14}");

    private Values() {
    }

    /** True for a string of the shape "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" (stored dates). */
    public static boolean isDateString(String s) {
        return s != null && (DATE.matcher(s).matches() || DATE_TIME.matcher(s).matches());
    }

    /** Parses a stored/parameter date; null when it is not a date. */
    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        try {
            if (DATE.matcher(s).matches()) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            }
            if (DATE_TIME.matcher(s).matches()) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
            }
            if (DATE_COMPACT.matcher(s).matches()) {
                return new SimpleDateFormat("yyyyMMdd").parse(s);
            }
            if (DATE_TIME_COMPACT.matcher(s).matches()) {
                return new SimpleDateFormat("yyyyMMddHHmmss").parse(s);
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    /** The stored text form of a date: "yyyy-MM-dd" at midnight, else "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(Date d) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (v instanceof Ref) {
            Object id = ((Ref) v).getId();
            return id == null ? null : String.valueOf(id);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return String.valueOf(v);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = toStr(v);
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static boolean isDateLike(Object v) {
        return v instanceof Date || v instanceof LocalDate || v instanceof LocalDateTime;
    }

    /** A reference compares by its id. */
    private static Object unwrap(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).getId();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        return v;
    }

    /**
     * Compares two values: dates as instants (when either side is a date), numbers numerically
     * (when either side is a number and the other parses as one), booleans against "1"/"true",
     * otherwise as text. Null sorts first and equals only null or "".
     */
    public static int compare(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        // Null and "" count as equal: compare(null, "") gives 0, compare(null, "a") gives -1 and
        // compare("a", null) gives 1.
        if (a == null || b == null) {
            boolean aEmpty = a == null || "".equals(a);
            boolean bEmpty = b == null || "".equals(b);
            if (aEmpty && bEmpty) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        if (isDateLike(a) || isDateLike(b)) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return Long.compare(da.getTime(), db.getTime());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        // For example, compare(10, "9.5") parses both sides as 10 and 9.5 and gives a positive
        // result, where comparing them as text ("10" against "9.5") would give a negative one.
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    public static boolean eq(Object a, Object b) {
        return compare(a, b) == 0;
    }
}
