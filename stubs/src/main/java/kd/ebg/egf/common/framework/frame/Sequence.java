package kd.ebg.egf.common.framework.frame;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the gateway framework's sequence-number generator (batch numbers, request serial
 * numbers, file names). Numbers are built from the current time and a process-wide counter
 * (plus random characters in the alphanumeric forms).
 */
public final class Sequence {

    private static final DateTimeFormatter TIME14 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final AtomicLong COUNTER = new AtomicLong(ThreadLocalRandom.current().nextInt(1000));
    private static final char[] ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private Sequence() {
    }

    /** 20 digits: yyyyMMddHHmmss + 6-digit counter. */
    public static String genSequence() {
        return now14() + digits(6);
    }

    /** 18 digits: yyMMddHHmmss + 6-digit counter. */
    public static String gen18Sequence() {
        return now14().substring(2) + digits(6);
    }

    /** 16 characters: yyMMddHHmmss + 4 letters/digits. */
    public static String gen16Sequence() {
        return now14().substring(2) + alnum(4);
    }

    /** 16 digits: yyMMddHHmmss + 4-digit counter. */
    public static String gen16NumSequence() {
        return now14().substring(2) + digits(4);
    }

    /** 8 letters/digits. */
    public static String gen8Sequence() {
        return alnum(8);
    }

    private static String now14() {
        return LocalDateTime.now().format(TIME14);
    }

    /** n digits from the process-wide counter (no repeats within 10^n calls). */
    private static String digits(int n) {
        long mod = 1;
        for (int i = 0; i < n; i++) {
            mod *= 10;
        }
        String v = Long.toString(COUNTER.incrementAndGet() % mod);
        StringBuilder sb = new StringBuilder(n);
        for (int i = v.length(); i < n; i++) {
            sb.append('0');
        }
        return sb.append(v).toString();
    }

    private static String alnum(int n) {
        long c = COUNTER.incrementAndGet();
        char[] out = new char[n];
        // last two characters from the counter, the others random
        for (int i = 0; i < n; i++) {
            if (i >= n - 2) {
                out[i] = ALNUM[(int) (c % ALNUM.length)];
                c /= ALNUM.length;
            } else {
                out[i] = ALNUM[ThreadLocalRandom.current().nextInt(ALNUM.length)];
            }
        }
        return new String(out);
    }
}
