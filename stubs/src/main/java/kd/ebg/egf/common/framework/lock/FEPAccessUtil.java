package kd.ebg.egf.common.framework.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway framework's front-end access control: limits how many callers work
 * with the same bank version and key (usually a bank login) at once, in this process.
 * <p>
 * {@code access(bankVersion, key)} waits for one of the permits of that pair and returns an
 * {@link FEPAccess}, or null when none became free in time. The number of permits per pair is the
 * system property {@code ebg.fep.concurrentCount.<bankVersion>}, else
 * {@code ebg.fep.concurrentCount} (default 1); the wait is {@code ebg.fep.waitSeconds} (default
 * 60). A thread that already holds the pair gets it again at once (re-entrant); the permit is
 * returned when its outermost access is released.
 */
public final class FEPAccessUtil {

    private static final Logger LOG = LoggerFactory.getLogger(FEPAccessUtil.class);

    private static final ConcurrentHashMap<String, Semaphore> PERMITS = new ConcurrentHashMap<>(16);
    private static final ThreadLocal<Map<String, int[]>> HELD = ThreadLocal.withInitial(HashMap::new);

    private FEPAccessUtil() {
    }

    public static FEPAccess access(String bankVersionID, String key) {
        final String id = bankVersionID + ":" + key;
        Map<String, int[]> held = HELD.get();
        int[] count = held.get(id);
        if (count != null && count[0] > 0) {
            count[0]++;
            return new FEPAccess(releaser(id, null));
        }
        Semaphore semaphore = PERMITS.computeIfAbsent(id, k -> new Semaphore(permits(bankVersionID), true));
        boolean acquired;
        try {
            acquired = semaphore.tryAcquire(waitSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            acquired = false;
        }
        if (!acquired) {
            LOG.warn("No front-end access for {} within {} s", id, waitSeconds());
            return null;
        }
        held.put(id, new int[]{1});
        return new FEPAccess(releaser(id, semaphore));
    }

    /** Releases the access; null is ignored. */
    public static void release(FEPAccess access) {
        if (access != null) {
            access.release();
        }
    }

    private static Runnable releaser(final String id, final Semaphore semaphore) {
        final Map<String, int[]> held = HELD.get();
        return () -> {
            int[] count = held.get(id);
            if (count != null) {
                count[0]--;
                if (count[0] > 0) {
                    return;
                }
                held.remove(id);
            }
            Semaphore s = semaphore != null ? semaphore : PERMITS.get(id);
            if (s != null) {
                s.release();
            }
        };
    }

    private static int permits(String bankVersionID) {
        String v = System.getProperty("ebg.fep.concurrentCount." + bankVersionID);
        if (v == null) {
            v = System.getProperty("ebg.fep.concurrentCount", "1");
        }
        try {
            return Math.max(1, Integer.parseInt(v.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static long waitSeconds() {
        try {
            return Math.max(0L, Long.parseLong(System.getProperty("ebg.fep.waitSeconds", "60").trim()));
        } catch (NumberFormatException e) {
            return 60L;
        }
    }
}
