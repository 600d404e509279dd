/*
 * Immutable holder for one parsed reply layer. CommonParser computes success by comparing the code
 * with its success constant, and nothing changes after construction.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.util;

/**
 * 国家开发银行现金管理报文的一层应答结果：前置机层（frontProxyResponse 的 code/msg，body 为银行报文或文件内容）
 * 或银行层（Transaction_Header 的 SYS_RESP_CODE/SYS_RESP_DESC）。
 */
public class CDBBankResponse {

    /**
     * Already decided by the parser, so callers need not compare codes themselves.
     */
    private boolean success;

    private String responseCode;

    private String responseMessage;

    /**
     * 前置机层应答的 body：银行应答报文（交易）或 Base64 文件内容（下载）；银行层应答时为空。
     */
    private String bankMsg;

    public CDBBankResponse(boolean success, String responseCode, String responseMessage, String bankMsg) {
        this.success = success;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.bankMsg = bankMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getBankMsg() {
        return bankMsg;
    }
}
