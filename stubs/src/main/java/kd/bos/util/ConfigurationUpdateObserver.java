package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the hosting platform's configuration-change observer: registers a configuration
 * value (read back by {@link ConfigurationUtil}) and notifies the listeners of a key.
 */
public class ConfigurationUpdateObserver {

    private static final Map<String, List<Consumer<String>>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUpdateObserver() {
    }

    /** Registers {@code value} as the configuration value of {@code key}. */
    public static void registerInterest(String key, String value) {
        ConfigurationUtil.register(key, value);
    }

    /** Calls every listener of {@code key} with its current value. */
    public static void notify(String key) {
        List<Consumer<String>> ls = LISTENERS.get(key);
        if (ls != null) {
            String value = ConfigurationUtil.getString(key);
            for (Consumer<String> l : ls) {
                l.accept(value);
            }
        }
    }

    public static void addListener(String key, Consumer<String> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
