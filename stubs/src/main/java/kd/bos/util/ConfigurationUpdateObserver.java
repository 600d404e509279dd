package kd.bos.util;

/**
 * Stand-in for the hosting platform's configuration-change observer: registers a configuration
 * value (read back by {@link ConfigurationUtil}) and notifies the listeners of a key.
 */
public class ConfigurationUpdateObserver {

    private ConfigurationUpdateObserver() {
    }

    /** Registers {@code value} as the configuration value of {@code key}. */
    public static void registerInterest(String key, String value) {
        ConfigurationUtil.register(key, value);
    }

    /** Notifies the listeners of {@code key}; nothing in this process registers one. */
    public static void notify(String key) {
    }
}
