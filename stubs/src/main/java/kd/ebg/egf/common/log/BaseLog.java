package kd.ebg.egf.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.logging.Log;
import kd.ebg.egf.common.context.EBContext;

/**
 * Stand-in for the gateway framework's logger base: writes through slf4j to the logger named after
 * the class, prefixing each message with the current EBContext's bank version and login. "monitor"
 * messages go to the logger "monitor.&lt;class&gt;", "index" and "filer" (communication) messages to
 * "index.&lt;class&gt;" and "filer.&lt;class&gt;". Messages use "{}" placeholders; a Throwable as last
 * argument is logged with its stack trace.
 */
public abstract class BaseLog {

    private Log logger;
    private String className = "ebg";
    private volatile Logger slf4j;

    public abstract String getCloudAppName();

    public abstract String getAppName();

    public void setLogger(Log logger) {
        this.logger = logger;
    }

    public void setClassName(String className) {
        this.className = className == null ? "ebg" : className;
        this.slf4j = null;
    }

    public void info(String msg) {
        out().info(prefix(msg));
    }

    public void info(String format, Object... args) {
        out().info(prefix(format), args);
    }

    public void info(String msg, Throwable t) {
        out().info(prefix(msg), t);
    }

    public void warn(String msg) {
        out().warn(prefix(msg));
    }

    public void warn(String format, Object... args) {
        out().warn(prefix(format), args);
    }

    public void warn(String msg, Throwable t) {
        out().warn(prefix(msg), t);
    }

    public void error(String msg) {
        out().error(prefix(msg));
    }

    public void error(String format, Object... args) {
        out().error(prefix(format), args);
    }

    public void error(String msg, Throwable t) {
        out().error(prefix(msg), t);
    }

    /** Monitoring (timing, counts) messages. */
    public void monitorInfo(String format, Object... args) {
        LoggerFactory.getLogger("monitor." + className).info(prefix(format), args);
    }

    public void monitorError(String msg, Throwable t) {
        LoggerFactory.getLogger("monitor." + className).error(prefix(msg), t);
    }

    /** Messages that mark the start of a logged business run. */
    public void infoIndex(String format, Object... args) {
        LoggerFactory.getLogger("index." + className).info(prefix(format), args);
    }

    /** Communication content (requests/responses). */
    public void infoFilerLog(String format, Object... args) {
        LoggerFactory.getLogger("filer." + className).info(prefix(format), args);
    }

    private Logger out() {
        Logger l = slf4j;
        if (l == null) {
            l = LoggerFactory.getLogger(className);
            slf4j = l;
        }
        return l;
    }

    private static String prefix(String msg) {
        EBContext ctx = EBContext.getContext();
        if (ctx == null || (ctx.getBankVersionID() == null && ctx.getBankLoginID() == null)) {
            return msg;
        }
        StringBuilder sb = new StringBuilder("[");
        if (ctx.getBankVersionID() != null) {
            sb.append(ctx.getBankVersionID());
        }
        if (ctx.getBankLoginID() != null) {
            sb.append('/').append(ctx.getBankLoginID());
        }
        return sb.append("] ").append(msg).toString();
    }
}
