/*
 * Lists known error texts and flags which ones mean a receipt task should be retried. Each
 * constant pairs a multi-language message with a retry flag. isNeedRetryByMsg scans all constants
 * and checks whether an incoming error message contains a constant's current localized text. Only
 * the processing-style entries carry true, so configuration and connection errors never trigger a
 * retry through this check.
 */
package kd.ebg.receipt.common.framework.receipt.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.sdk.annotation.SdkDeprecated;

public enum RetryErrorEnum {

    //前置机代理程序IP地址配置为空。

    FRONT_PROXY_IP_IS_EMPTY(new MultiLangEnumBridge("前置机代理程序IP地址配置为空。", "RetryErrorEnum_0", "ebg-receipt-common"), false),
    //前置机代理程序端口配置为空。
    FRONT_PROXY_PORT_IS_EMPTY(new MultiLangEnumBridge("前置机代理程序端口配置为空。", "RetryErrorEnum_1", "ebg-receipt-common"), false),
    //前置机上回单文件目录配置为空。
    FRONT_PROXY_PATH_IS_EMPTY(new MultiLangEnumBridge("前置机上回单文件目录配置为空。", "RetryErrorEnum_2", "ebg-receipt-common"), false),
    //银行处理中
    BANK_PROCESSING(new MultiLangEnumBridge("银行处理中", "RetryErrorEnum_3", "ebg-receipt-common"), true),
    //银行正在处理中。
    BANK_PROCESSING_TOW(new MultiLangEnumBridge("银行正在处理中。", "RetryErrorEnum_4", "ebg-receipt-common"), true),
    //银行sftp服务器IP地址为空。
    BANK_FTP_IP_IS_EMPTY(new MultiLangEnumBridge("银行sftp服务器IP地址为空。", "RetryErrorEnum_5", "ebg-receipt-common"), false),
    //银行sftp服务器端口为空。
    BANK_FTP_PORT_IS_EMPTY(new MultiLangEnumBridge("银行sftp服务器端口为空。", "RetryErrorEnum_6", "ebg-receipt-common"), false),
    //银行SFTP文件保存子路径为空。
    FTP_PATH_IS_EMPTY(new MultiLangEnumBridge("银行SFTP文件保存子路径为空。", "RetryErrorEnum_7", "ebg-receipt-common"), false),
    //登录SFTP服务器使用的用户名为空。
    FTP_USER_NAME_IS_EMPTY(new MultiLangEnumBridge("登录SFTP服务器使用的用户名为空。", "RetryErrorEnum_8", "ebg-receipt-common"), false),
    //登录SFTP服务器使用的密码为空。
    FTP_PASSWORD_IS_EMPTY(new MultiLangEnumBridge("登录SFTP服务器使用的密码为空。", "RetryErrorEnum_9", "ebg-receipt-common"), false),
    //拒绝连接
    CONNECTION_REFUSED(new MultiLangEnumBridge("connection refused: connect", "", null), false),
    //连接超时
    CONNECTION_TIME_OUT(new MultiLangEnumBridge("connection time out", "", null), false),
    //通信错误
    CONNECT_ERROR(new MultiLangEnumBridge("通信错误", "RetryErrorEnum_10", "ebg-receipt-common"), false),
    //正在处理
    CURRENT_PROCESSING(new MultiLangEnumBridge("正在处理", "RetryErrorEnum_11", "ebg-receipt-common"), true);
    /**
     * Localized text used both for display and for substring matching in isNeedRetryByMsg.
     */
    private MultiLangEnumBridge msg;
    private boolean isRetryTask;

    RetryErrorEnum(MultiLangEnumBridge msg, boolean isRetryTask) {
        this.msg = msg;
        this.isRetryTask = isRetryTask;
    }

    @SdkDeprecated
    public String getMsg() {
        return msg.loadKDString();
    }

    /**
     * Replaces the text on the shared constant, so every later call to isNeedRetryByMsg matches
     * against the new text.
     */
    public void setMsg(MultiLangEnumBridge msg) {
        this.msg = msg;
    }

    /**
     * Returns true when the message contains the text of any constant flagged for retry, and false
     * for an empty message. For example, a message holding 正在处理 inside longer text matches
     * CURRENT_PROCESSING and returns true, while a message holding only 通信错误 matches a non-retry
     * entry and yields false.
     */
    public static boolean isNeedRetryByMsg(String message) {
        if (EBGStringUtils.isEmpty(message)) return false;
        RetryErrorEnum[] errorEnums = RetryErrorEnum.values();
        for (RetryErrorEnum e : errorEnums) {
            if (message.contains(e.getMsg()) && e.isRetryTask) {
                return true;
            }
        }
        return false;
    }
}
