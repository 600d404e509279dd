package kd.ebg.receipt.common.framework.receipt.exception;

import kd.ebg.receipt.common.framework.receipt.constant.ErrorCodeEnum;

/**
 * Base of the exceptions raised when talking to the front-machine proxy; each kind reports its error
 * code.
 */
public class ProxyBaseException extends RuntimeException {

    public ProxyBaseException(Throwable t) {
        super(t);
    }

    public ProxyBaseException(String msg, Throwable t) {
        super(msg, t);
    }

    public ProxyBaseException(String msg) {
        super(msg);
    }

    public Integer getCode() {
        return ErrorCodeEnum.UNKNOWN_ERROR.getCode();
    }
}
