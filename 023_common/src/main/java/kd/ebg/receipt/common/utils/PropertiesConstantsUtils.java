package kd.ebg.receipt.common.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * Fixed texts compared with bank and proxy messages, kept in PropertiesConstants.properties next to
 * this class (UTF-8).
 */
public class PropertiesConstantsUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PropertiesConstantsUtils.class);

    private static final String FILE_NAME = "PropertiesConstants.properties";

    private static final Properties PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = PropertiesConstantsUtils.class.getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                logger.warn("常量配置文件不存在：" + FILE_NAME);
                return properties;
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.warn("常量配置文件读取失败：" + FILE_NAME, e);
        }
        return properties;
    }

    /**
     * The text of the key. An unknown key gives the key itself, never null, so a contains/startsWith
     * test with it does not throw.
     */
    public static String getValue(String key) {
        return PROPERTIES.getProperty(key, key);
    }

    /**
     * "on", "true" or "开" (ignoring case and surrounding blanks).
     */
    public static boolean checkValueIsOn(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "on".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v) || "开".equals(v);
    }

    /**
     * "true", "yes", "y", "1" or "是" (ignoring case and surrounding blanks).
     */
    public static boolean checkValueIsYes(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v)
                || "1".equals(v) || "是".equals(v);
    }
}
