package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the hosting platform's id generator: unique, increasing long ids (time-based,
 * far above the small ids of hand-written sample data).
 */
public final class ID {

    private static final long EPOCH = 1600000000000L;
    private static final AtomicLong LAST = new AtomicLong();

    private ID() {
    }

    public static long genLongId() {
        long candidate = (System.currentTimeMillis() - EPOCH) << 20;
        while (true) {
            long last = LAST.get();
            long next = Math.max(candidate, last + 1);
            if (LAST.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}
