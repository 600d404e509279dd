package kd.ebg.egf.common.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the gateway framework's shared (distributed) cache: an in-memory key/value store
 * of strings with per-entry expiry, shared by all threads of the process. Expired entries are
 * treated as absent and dropped when met.
 */
public final class CosmicCache {

    private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>(64);

    private CosmicCache() {
    }

    /** The value, or null when absent or expired. */
    public static String get(String key) {
        if (key == null) {
            return null;
        }
        Entry e = CACHE.get(key);
        if (e == null) {
            return null;
        }
        if (e.expired()) {
            CACHE.remove(key, e);
            return null;
        }
        return e.value;
    }

    /** Stores the value (replacing any other) for the given time; a null value removes the key. */
    public static void putWithExpire(String key, String value, long timeout, TimeUnit unit) {
        if (value == null) {
            delete(key);
            return;
        }
        CACHE.put(key, new Entry(value, deadline(timeout, unit)));
    }

    /**
     * Stores the value only when the key is absent (or expired); returns whether it was stored. A
     * null value is not stored.
     */
    public static boolean putIfAbsentWithExpire(String key, String value, long timeout, TimeUnit unit) {
        if (value == null) {
            return false;
        }
        Entry fresh = new Entry(value, deadline(timeout, unit));
        while (true) {
            Entry old = CACHE.putIfAbsent(key, fresh);
            if (old == null) {
                return true;
            }
            if (!old.expired()) {
                return false;
            }
            if (CACHE.replace(key, old, fresh)) {
                return true;
            }
        }
    }

    public static void delete(String key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }

    private static long deadline(long timeout, TimeUnit unit) {
        if (timeout <= 0) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() + unit.toMillis(timeout);
    }

    private static final class Entry {
        private final String value;
        private final long deadline;

        Entry(String value, long deadline) {
            this.value = value;
            this.deadline = deadline;
        }

        boolean expired() {
            return System.currentTimeMillis() >= deadline;
        }
    }
}
