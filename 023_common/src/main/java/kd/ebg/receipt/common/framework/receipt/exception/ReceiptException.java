/*
 * Unchecked exception for the receipt module. Messages given to it pass through StringUtils.norm,
 * and the cause-only form also logs the cause.
 */
package kd.ebg.receipt.common.framework.receipt.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @desc: 回单模块的自定义运行时异常
 */
public class ReceiptException extends RuntimeException {

    public static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptException.class);

    @SdkDeprecated
    public ReceiptException() {
    }

    @SdkDeprecated
    public ReceiptException(String message) {
        super(StringUtils.norm(message));
    }

    /**
     * The cause must be non-null because its message is read. When that message is non-empty, a
     * localized framework-caught-exception text is logged at error level with the stack trace,
     * before any caller handles it.
     */
    @SdkDeprecated
    public ReceiptException(Throwable cause) {
        super(cause);
        if (EBGStringUtils.isNotEmpty(cause.getMessage())) {
            String errorMsg = String.format(ResManager.loadKDString("银企云框架捕获到异常:%s。", "ReceiptException_0", "ebg-receipt-common", new Object[0]), cause.getMessage());
            logger.error(errorMsg, cause);
        }
    }

    @SdkDeprecated
    public ReceiptException(String message, Throwable cause) {
        super(StringUtils.norm(message), cause);
    }
}
