package kd.ebg.receipt.banks.bosh.dc.service.api.utils;

import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.jdom2.Element;

public class Parser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(Parser.class);

    /**
     * Reads BOSEBankData/opRep: retCode becomes the response code ("0" = success) and errMsg the
     * response message. A reply that is no such XML fails in the XML helpers.
     */
    public static BankResponse parseResponse(String recvMsg) {
        Element BOSEBankData = JDomUtils.string2Root(recvMsg.trim(), "GBK");
        Element opRep = JDomUtils.getUnNullChildElement(BOSEBankData, "opRep");
        String retCode = JDomUtils.getUnNullChildText(opRep, "retCode");
        String errMsg = JDomUtils.getChildTextTrim(opRep, "errMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(retCode);
        response.setResponseMessage(errMsg == null ? "" : errMsg);
        logger.info("银行响应：{}", response);
        return response;
    }
}
