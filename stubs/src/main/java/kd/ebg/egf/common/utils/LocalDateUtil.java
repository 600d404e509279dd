package kd.ebg.egf.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the gateway framework's java.time helpers. The default date text is yyyyMMdd;
 * conversions to and from java.util.Date use the system time zone.
 */
public final class LocalDateUtil {

    private static final DateTimeFormatter BASIC = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");

    private LocalDateUtil() {
    }

    /** yyyyMMdd; null gives null. */
    public static String formatDate(LocalDate date) {
        return date == null ? null : date.format(BASIC);
    }

    public static String formatDate(LocalDate date, String pattern) {
        return date == null ? null : date.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Parses yyyyMMdd, also yyyy-MM-dd and yyyy/MM/dd, and a date-time text whose first part is such
     * a date. Null or blank gives null.
     */
    public static LocalDate parserDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        if (value.length() > 10 && (value.charAt(4) == '-' || value.charAt(4) == '/')) {
            value = value.substring(0, 10);
        } else if (value.length() > 8 && Character.isDigit(value.charAt(4)) && value.matches("\\d{8}.*")) {
            value = value.substring(0, 8);
        }
        if (value.length() == 10) {
            value = value.substring(0, 4) + value.substring(5, 7) + value.substring(8, 10);
        }
        return LocalDate.parse(value, BASIC);
    }

    /** The date {@code days} days after {@code date}. */
    public static LocalDate getDayAfter(LocalDate date, int days) {
        return date.plusDays(days);
    }

    /** Every month (yyyyMM) from the start date's month to the end date's month, both included. */
    public static List<String> getMonthsBetweenDate(LocalDate startDate, LocalDate endDate) {
        List<String> months = new ArrayList<>();
        LocalDate month = startDate.withDayOfMonth(1);
        LocalDate last = endDate.withDayOfMonth(1);
        while (!month.isAfter(last)) {
            months.add(month.format(MONTH));
            month = month.plus(1, ChronoUnit.MONTHS);
        }
        return months;
    }

    public static LocalDate date2LocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDateTime date2LocalDateTime(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public static Date localDate2Date(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date localDateTime2Date(LocalDateTime dateTime) {
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
