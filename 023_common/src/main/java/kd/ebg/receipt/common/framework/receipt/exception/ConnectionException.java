/*
 * Signals a connection failure with the same message and cause forms as its parent, and reports
 * the connect-error code from ErrorCodeEnum in place of the parent's code.
 */
package kd.ebg.receipt.common.framework.receipt.exception;

import kd.ebg.receipt.common.framework.receipt.constant.ErrorCodeEnum;
import kd.sdk.annotation.SdkDeprecated;

public class ConnectionException extends ProxyBaseException {

    public ConnectionException(Throwable t) {
        super(t);
    }

    @SdkDeprecated
    public ConnectionException(String msg, Throwable t) {
        super(msg, t);
    }

    public ConnectionException(String msg) {
        super(msg);
    }

    @Override
    public Integer getCode() {
        return ErrorCodeEnum.CONNECT_ERROR.getCode();
    }
}
