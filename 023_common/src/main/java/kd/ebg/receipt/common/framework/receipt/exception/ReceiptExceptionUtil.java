package kd.ebg.receipt.common.framework.receipt.exception;

import kd.ebg.receipt.common.core.utils.EBGStringUtils;

/**
 * Turns exceptions into the short texts stored in the exp_msg fields.
 */
public class ReceiptExceptionUtil {

    /**
     * The message of the exception, or of the first cause that has one, or the exception's class
     * name when none has; cut to maxLength characters, the last three replaced by "..." when cut.
     */
    public static String formatException(Throwable e, int maxLength) {
        if (e == null) {
            return "";
        }
        String message = null;
        Throwable current = e;
        int depth = 0;
        while (current != null && depth < 10) {
            if (EBGStringUtils.isNotEmpty(current.getMessage())) {
                message = current.getMessage();
                break;
            }
            current = current.getCause();
            depth++;
        }
        if (EBGStringUtils.isEmpty(message)) {
            message = e.getClass().getName();
        }
        if (maxLength > 3 && message.length() > maxLength) {
            message = message.substring(0, maxLength - 3) + "...";
        } else if (maxLength > 0 && message.length() > maxLength) {
            message = message.substring(0, maxLength);
        }
        return message;
    }
}
