/*
 * Unchecked exception for receipt download failures. Its four constructors only pass message and
 * cause through to RuntimeException and add no fields or behavior.
 */
package kd.ebg.receipt.common.framework.receipt.exception;

import kd.sdk.annotation.SdkDeprecated;

public class ReceiptDownLoadException extends RuntimeException {
    public ReceiptDownLoadException() {
    }

    @SdkDeprecated
    public ReceiptDownLoadException(String message) {
        super(message);
    }

    public ReceiptDownLoadException(Throwable cause) {
        super(cause);
    }

    public ReceiptDownLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
