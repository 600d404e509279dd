/*
 * Pairs each numeric proxy error code with a multi-language description; ProxyBaseException
 * returns UNKNOWN_ERROR's code (9999) unless a subclass reports another.
 */
package kd.ebg.receipt.common.framework.receipt.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * Error codes of the front-machine proxy exceptions.
 */
public enum ErrorCodeEnum {
    UNKNOWN_ERROR(9999, new MultiLangEnumBridge("未知错误", "ErrorCodeEnum_0", "ebg-receipt-common")),
    CONNECT_ERROR(1001, new MultiLangEnumBridge("连接前置机代理失败", "ErrorCodeEnum_1", "ebg-receipt-common")),
    ;

    private final Integer code;
    private final MultiLangEnumBridge desc;

    ErrorCodeEnum(Integer code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Boxed Integer, so compare codes with equals rather than ==.
     */
    public Integer getCode() {
        return code;
    }
}
