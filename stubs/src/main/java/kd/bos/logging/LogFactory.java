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

    public static Log getLog(Class<?> clazz) {
        return new Slf4jLog(LoggerFactory.getLogger(clazz));
    }

    private static final class Slf4jLog implements Log {
        private final Logger l;

        Slf4jLog(Logger l) {
            this.l = l;
        }

        @Override
        public boolean isDebugEnabled() {
            return l.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return l.isInfoEnabled();
        }

        @Override
        public void debug(String msg) {
            l.debug(msg);
        }

        @Override
        public void debug(String format, Object... args) {
            l.debug(format, args);
        }

        @Override
        public void debug(String msg, Throwable t) {
            l.debug(msg, t);
        }

        @Override
        public void info(String msg) {
            l.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            l.info(format, args);
        }

        @Override
        public void info(String msg, Throwable t) {
            l.info(msg, t);
        }

        @Override
        public void warn(String msg) {
            l.warn(msg);
        }

        @Override
        public void warn(String format, Object... args) {
            l.warn(format, args);
        }

        @Override
        public void warn(String msg, Throwable t) {
            l.warn(msg, t);
        }

        @Override
        public void warn(Throwable t) {
            l.warn(String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(String msg) {
            l.error(msg);
        }

        @Override
        public void error(String format, Object... args) {
            l.error(format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            l.error(msg, t);
        }

        @Override
        public void error(Throwable t) {
            l.error(String.valueOf(t.getMessage()), t);
        }
    }
}
