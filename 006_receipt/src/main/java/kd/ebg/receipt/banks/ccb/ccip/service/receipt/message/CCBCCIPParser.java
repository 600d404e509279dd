package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

/**
 * Reads the bank's answer TX{REQUEST_SN, TX_CODE, RETURN_CODE, RETURN_MSG, TX_INFO}; RETURN_CODE
 * 000000 is success, any other code is the bank's error.
 */
public class CCBCCIPParser {

    public static final String SUCCESS_CODE = "000000";

    /**
     * TX_INFO of a successful answer (an empty one when the bank sent none); a bank error throws
     * with the bank's code and message.
     */
    public static Element parseTxInfo(String response) {
        String charset = RequestContextUtils.getCharset();
        Element tx = JDomUtils.string2Root(response, EBGStringUtils.isEmpty(charset) ? "GBK" : charset);
        String code = tx.getChildTextTrim("RETURN_CODE");
        if (!SUCCESS_CODE.equals(code)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("建设银行返回错误[%1$s]:%2$s",
                    "CCBCCIPParser_0", "ebg-receipt-banks-ccb-ccip", new Object[0]), code, tx.getChildTextTrim("RETURN_MSG")));
        }
        Element txInfo = tx.getChild("TX_INFO");
        return txInfo == null ? new Element("TX_INFO") : txInfo;
    }

    /**
     * TOTAL_PAGE of a paged answer; a missing or unreadable value counts as one page.
     */
    public static int getTotalPage(Element txInfo) {
        String totalPage = txInfo.getChildTextTrim("TOTAL_PAGE");
        try {
            return EBGStringUtils.isEmpty(totalPage) ? 1 : Integer.parseInt(totalPage);
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
