/*
 * Turns a raw front-machine reply into CDBBankResponse objects in two steps. getFrontResponse, or
 * preParse on top of it, reads the outer layer and yields the bank message; getBankPreResponse
 * then reads that message's header. preParse throws when the front-machine code fails, so callers
 * get a bank message only after the outer layer succeeded. The bank-layer result is returned, not
 * thrown, and the caller must check it.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Element;

/**
 * 国家开发银行现金管理应答的两层解析。
 * <ul>
 * <li>前置机层：frontProxyResponse{header{sequnce, type, code, msg}, body}，code "0000" 为成功；body（CDATA）是银行应答报文，
 * 下载时是 Base64 的文件内容。</li>
 * <li>银行层：Transaction{Transaction_Header{..., TOTAL_PAGE, SYS_RESP_CODE, SYS_RESP_DESC}, Transaction_Body/response}，
 * SYS_RESP_CODE "000000" 为成功。</li>
 * </ul>
 */
public class CommonParser {

    public static final String FRONT_SUCCESS_CODE = "0000";

    public static final String BANK_SUCCESS_CODE = "000000";

    /**
     * 前置机层应答。
     */
    public static CDBBankResponse getFrontResponse(String rsp) {
        Element root = JDomExtUtils.string2Root(rsp, RequestContextUtils.getCharset());
        Element header = JDomExtUtils.getChildElement(root, "header");
        String code = JDomExtUtils.getChildText(header, "code");
        String msg = JDomExtUtils.getChildText(header, "msg");
        Element body = JDomExtUtils.getChildElement(root, "body");
        // A missing body gives an empty string, so a successful preParse returns "" rather than
        // null.
        String bankMsg = body == null ? "" : body.getText();
        // The constant-first equals makes a null code count as failure instead of throwing.
        return new CDBBankResponse(FRONT_SUCCESS_CODE.equals(code), code, msg, bankMsg);
    }

    /**
     * 银行层应答（报文头的返回码和返回信息）。
     */
    public static CDBBankResponse getBankPreResponse(String bankMsg) {
        Element root = JDomExtUtils.string2Root(bankMsg, RequestContextUtils.getCharset());
        Element header = JDomExtUtils.getChildElement(root, "Transaction_Header");
        String code = JDomExtUtils.getChildText(header, "SYS_RESP_CODE");
        String msg = JDomExtUtils.getChildText(header, "SYS_RESP_DESC");
        // bankMsg is null at this layer because there is no inner message to carry.
        return new CDBBankResponse(BANK_SUCCESS_CODE.equals(code), code, msg, null);
    }

    /**
     * 检查前置机层并返回其中的银行应答报文（下载时为文件内容）；前置机返回失败时抛出异常。
     */
    public static String preParse(String rsp) {
        CDBBankResponse response = getFrontResponse(rsp);
        if (!response.isSuccess()) {
            // The exception text carries both the front-machine code and message through the %1$s
            // and %2$s placeholders.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("前置机返回异常。%1$s %2$s。",
                    "CommonParser_0", "ebg-receipt-banks-cdb-ccip", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage()));
        }
        return response.getBankMsg();
    }
}
