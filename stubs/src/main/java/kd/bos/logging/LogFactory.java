package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hosting platform's logger factory: loggers over slf4j.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(String name) {
        return new Slf4jLog(LoggerFactory.getLogger(name));
    }

    private static final class Slf4jLog implements Log {
        private final Logger l;

        Slf4jLog(Logger l) {
            this.l = l;
        }
    }
}
