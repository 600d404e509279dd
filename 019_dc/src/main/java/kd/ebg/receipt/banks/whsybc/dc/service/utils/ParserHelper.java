/*
 * Turns a parsed opRep element into either success or a service exception that carries retCode and
 * errMsg.
 */
package kd.ebg.receipt.banks.whsybc.dc.service.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

import org.jdom2.Element;

/**
 * 校验银行应答 opRep：retCode 为 "0" 表示成功，否则 errMsg 为错误描述。
 */
public class ParserHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ParserHelper.class);

    public static final String SUCCESS_CODE = "0";

    public static void parserRep(Element opRep) {
        if (opRep == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行应答报文缺少opRep节点。", "ParserHelper_0", "ebg-receipt-banks-whsybc-dc", new Object[0]));
        }
        // A missing retCode reads as null and therefore fails the check below.
        String retCode = opRep.getChildTextTrim("retCode");
        String errMsg = opRep.getChildTextTrim("errMsg");
        // Only an exact "0" after trimming passes, so "00" or an empty code fails.
        if (!SUCCESS_CODE.equals(retCode)) {
            logger.error("银行返回错误，返回码：{}，错误描述：{}", retCode, errMsg);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回错误，返回码：%1$s，错误描述：%2$s。", "ParserHelper_1", "ebg-receipt-banks-whsybc-dc", new Object[0]), retCode, errMsg));
        }
    }
}
