package kd.ebg.egf.common.log;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.LogFactory;

/**
 * Stand-in for the gateway framework's logger: {@code EBGLogger.getInstance().getLogger(cls)}
 * gives one cached logger per class or name (see {@link BaseLog}).
 */
public class EBGLogger extends BaseLog {

    private static final EBGLogger INSTANCE = new EBGLogger();
    private static final ConcurrentHashMap<String, EBGLogger> LOGGERS = new ConcurrentHashMap<>(16);

    public EBGLogger() {
    }

    public static EBGLogger getInstance() {
        return INSTANCE;
    }

    public EBGLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public EBGLogger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, key -> {
            EBGLogger logger = new EBGLogger();
            logger.setLogger(LogFactory.getLog(key));
            logger.setClassName(key);
            return logger;
        });
    }

    @Override
    public String getCloudAppName() {
        return "ebg";
    }

    @Override
    public String getAppName() {
        return "egf";
    }
}
