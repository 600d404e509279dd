package kd.ebg.egf.common.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the gateway framework's serial number generator: numeric serials built from the
 * clock and a counter, unique within the running program.
 */
public final class Sequence {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    private static final AtomicLong COUNTER = new AtomicLong(System.nanoTime() % 1000);

    private Sequence() {
    }

    /** 20 digits: yyyyMMddHHmmssSSS and a 3-digit counter. */
    public static String genSequence() {
        return LocalDateTime.now().format(STAMP) + pad(COUNTER.incrementAndGet() % 1000, 3);
    }

    /** 18 digits: yyMMddHHmmssSSS and a 3-digit counter. */
    public static String gen18Sequence() {
        return genSequence().substring(2);
    }

    /** 8 digits: time of day in centiseconds (HHmmssSS) and a counter, folded to 8 digits. */
    public static String gen8Sequence() {
        long now = System.currentTimeMillis();
        long value = ((now / 10) * 1000 + COUNTER.incrementAndGet() % 1000) % 100000000L;
        return pad(value, 8);
    }

    private static String pad(long value, int width) {
        StringBuilder text = new StringBuilder(Long.toString(value));
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return text.toString();
    }
}
