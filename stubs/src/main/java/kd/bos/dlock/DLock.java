package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the hosting platform's distributed lock: an in-process lock per key, held by one
 * thread at a time (re-entrant for that thread). unlock() by a thread that does not hold it does
 * nothing.
 */
public class DLock {

    private static final Map<String, Thread> OWNERS = new HashMap<>();
    private static final Map<String, Integer> HOLDS = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    /** The description is not kept: nothing here reads it. */
    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (OWNERS) {
            Thread owner = OWNERS.get(key);
            Thread me = Thread.currentThread();
            if (owner == null || owner == me) {
                OWNERS.put(key, me);
                HOLDS.merge(key, 1, Integer::sum);
                return true;
            }
            return false;
        }
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (OWNERS) {
            while (true) {
                if (tryLock()) {
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    OWNERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public boolean tryLock(long time, TimeUnit unit) {
        return tryLock(unit.toMillis(time));
    }

    public void unlock() {
        synchronized (OWNERS) {
            if (OWNERS.get(key) == Thread.currentThread()) {
                int n = HOLDS.merge(key, -1, Integer::sum);
                if (n <= 0) {
                    HOLDS.remove(key);
                    OWNERS.remove(key);
                    OWNERS.notifyAll();
                }
            }
        }
    }
}
