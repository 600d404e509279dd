package kd.ebg.receipt.banks.qdb.dc.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Reads the bank's reply QDBankData{head{TransCode, ReqSeqNo, RetCode, RetMsg}, body}.
 */
public class Parser {

    public static final String SUCCESS_CODE = "000000";

    /**
     * The reply's body; a RetCode other than 000000 is thrown with the bank's code and message.
     */
    public static Element parseBody(String response) {
        Element root = JDomUtils.string2Root(response, Packer.CHARSET);
        Element head = JDomUtils.getUnNullChildElement(root, "head");
        String retCode = JDomUtils.getUnNullChildText(head, "RetCode");
        String retMsg = JDomUtils.getChildTextTrim(head, "RetMsg");
        if (!SUCCESS_CODE.equals(retCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回错误，返回码：%1$s，错误描述：%2$s。",
                    "Parser_0", "ebg-receipt-banks-qdb-dc"), retCode, retMsg));
        }
        return JDomUtils.getUnNullChildElement(root, "body");
    }
}
