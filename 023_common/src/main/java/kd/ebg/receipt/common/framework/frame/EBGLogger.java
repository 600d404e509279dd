/*
 * Supplies loggers for the receipt app, reporting the cloud app name "ebg" and the app name
 * "receipt" to the BaseLog base class. A shared instance hands out per-key loggers. Each is built
 * from LogFactory on first request, then stored in a static map and reused for later calls with
 * the same key or class name.
 */
package kd.ebg.receipt.common.framework.frame;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ebg.egf.common.log.BaseLog;
import kd.sdk.annotation.SdkDeprecated;

public class EBGLogger extends BaseLog{
    private static final EBGLogger instance = new EBGLogger();
    /**
     * Static, so the cache is shared by every EBGLogger object, including the ones it holds.
     */
    private static ConcurrentHashMap<String, EBGLogger> bankLoginLogger = new ConcurrentHashMap<>(16);

    @SdkDeprecated
    public static EBGLogger getInstance() {
        return instance;
    }

    public EBGLogger() {
    }

    /**
     * Used by getLogger to wrap a platform Log.
     */
    public EBGLogger(Log logger, String className) {
        this.setLogger(logger);
        this.setClassName(className);
    }

    @SdkDeprecated
    public EBGLogger getLogger(Class<?> clazz) {
        // Keys by the fully qualified class name.
        return getLogger(clazz.getName());
    }

    @SdkDeprecated
    public EBGLogger getLogger(String key) {
        EBGLogger logger = bankLoginLogger.get(key);
        if (Objects.isNull(logger)) {
            Log _logger = LogFactory.getLog(key);
            logger = new EBGLogger(_logger, key);
            bankLoginLogger.put(key, logger);
        }
        return logger;
    }

    @Override
    public String getCloudAppName() {
        return "ebg";
    }

    @Override
    public String getAppName() {
        return "receipt";
    }
}
