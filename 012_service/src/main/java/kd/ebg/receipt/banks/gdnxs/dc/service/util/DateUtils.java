/*
 * Formats dates as yyyy-MM-dd for this bank's messages.
 */
package kd.ebg.receipt.banks.gdnxs.dc.service.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 广东农信直联报文的日期格式：yyyy-MM-dd（查询起止日期、回单文件名中的日期）。
 */
public class DateUtils {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 日期转为 yyyy-MM-dd，空日期返回空串。
     */
    public static String getDate(LocalDate date) {
        // Null gives an empty string instead of an exception.
        if (date == null) {
            return "";
        }
        // For example, 2024-05-01 stays as 2024-05-01.
        return date.format(DATE_FORMATTER);
    }
}
