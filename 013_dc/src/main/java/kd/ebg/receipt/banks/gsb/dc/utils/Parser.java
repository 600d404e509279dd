/*
 * Turns a reply root into a BankResponse holding the trimmed Head/ReturnCode and Head/ReturnMsg. A
 * null root, a missing Head or a missing child gives empty strings instead of null, so callers can
 * compare codes without null checks.
 */
package kd.ebg.receipt.banks.gsb.dc.utils;

import kd.ebg.egf.common.framework.bank.info.BankResponse;

import org.jdom2.Element;

/**
 * 读取应答报文头的返回码（Head/ReturnCode，"000000" 为成功）和返回信息（Head/ReturnMsg）。
 */
public class Parser {

    public static BankResponse parser(Element root) {
        BankResponse response = new BankResponse();
        Element head = root == null ? null : root.getChild("Head");
        if (head == null) {
            response.setResponseCode("");
            response.setResponseMessage("");
            return response;
        }
        String returnCode = head.getChildTextTrim("ReturnCode");
        String returnMsg = head.getChildTextTrim("ReturnMsg");
        response.setResponseCode(returnCode == null ? "" : returnCode);
        response.setResponseMessage(returnMsg == null ? "" : returnMsg);
        return response;
    }
}
