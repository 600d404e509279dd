package kd.ebg.receipt.common.framework.log;

import kd.ebg.egf.common.context.EBContext;

import org.slf4j.MDC;

/**
 * Puts the current request's identity into the logging context, so every log line of a task carries
 * its tenant, bank version, bank login and task type. Values that are not set are left out.
 */
public class MDCUtil {

    public static void initMDC(EBContext context) {
        if (context == null) {
            return;
        }
        put("customId", context.getCustomID());
        put("bankVersion", context.getBankVersionID());
        put("bankLogin", context.getBankLoginID());
        put("type", context.getType());
    }

    private static void put(String key, String value) {
        if (value != null) {
            MDC.put(key, value);
        }
    }
}
