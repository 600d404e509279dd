package kd.bos.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the hosting platform's configuration: the JVM system properties, plus values
 * registered at run time through {@link ConfigurationUpdateObserver} (system properties win).
 */
public class ConfigurationUtil {

    private static final Map<String, String> REGISTERED = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static String getString(String key) {
        if (key == null) {
            return null;
        }
        String v = System.getProperty(key);
        return v != null ? v : REGISTERED.get(key);
    }

    public static String getString(String key, String defaultValue) {
        String v = getString(key);
        return v == null ? defaultValue : v;
    }

    static void register(String key, String value) {
        if (key != null) {
            if (value == null) {
                REGISTERED.remove(key);
            } else {
                REGISTERED.put(key, value);
            }
        }
    }
}
