/*
 * Reads the return code and message from the Head of a reply. A missing root, Head or child gives
 * empty strings rather than null, so callers can compare codes directly.
 */
package kd.ebg.receipt.banks.gdnxs.dc.service.util;

import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

/**
 * 读取应答报文头的返回码（Head/ReturnCode，"000000" 为成功）和返回信息（Head/ReturnMsg）。
 */
public class GDNXS_Parser {

    /**
     * root 为应答报文的 Message 根节点；没有 Head 时返回码和返回信息为空串。
     */
    public static BankResponse parserCommonInfo(Element root) {
        BankResponse response = new BankResponse();
        // A null root is treated the same as a root without a Head.
        Element head = root == null ? null : root.getChild("Head");
        if (head == null) {
            response.setResponseCode("");
            response.setResponseMessage("");
            return response;
        }
        String returnCode = head.getChildTextTrim("ReturnCode");
        String returnMsg = head.getChildTextTrim("ReturnMsg");
        // A Head with no ReturnCode still gives an empty code.
        response.setResponseCode(returnCode == null ? "" : returnCode);
        response.setResponseMessage(returnMsg == null ? "" : returnMsg);
        return response;
    }
}
