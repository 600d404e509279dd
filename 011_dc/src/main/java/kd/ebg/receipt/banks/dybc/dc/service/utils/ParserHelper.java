/*
 * Checks replies from this bank. parseBankData strips the fixed header and parses the XML body;
 * parserRep then turns a non-success return code into a service exception. Both queries call them
 * in that order.
 */
package kd.ebg.receipt.banks.dybc.dc.service.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 解析银行应答：固定长度报文头（流水号23位+操作码25位+报文长度8位）之后是 GBK 的 BankData XML，
 * opRep/retCode 为 "0" 表示成功，否则 errMsg 为错误描述。
 */
public class ParserHelper {

    /**
     * Used for error logging in parserRep.
     */
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ParserHelper.class);

    /**
     * 应答报文头长度：流水号23位 + 操作码25位 + 报文长度8位。
     */
    public static final int HEADER_LENGTH = 56;

    /**
     * The only retCode that parserRep accepts.
     */
    public static final String SUCCESS_CODE = "0";

    /**
     * 去掉报文头后解析 BankData 根节点；应答为空或不足报文头长度时报错。
     */
    public static Element parseBankData(String response) {
        // A reply of exactly 56 characters has a header and no body, so it also fails; for
        // example, "0000" is rejected.
        if (StringUtils.isEmpty(response) || response.length() <= HEADER_LENGTH) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行应答报文不完整：%s", "ParserHelper_0", "ebg-receipt-banks-dybc-dc", new Object[0]), response));
        }
        // The cut counts characters, not bytes.
        return JDomUtils.string2Root(response.substring(HEADER_LENGTH), "GBK");
    }

    /**
     * 校验 opRep 的返回码，非 "0" 时抛出带银行返回码和错误描述的异常。
     */
    public static void parserRep(Element opRep) {
        if (opRep == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行应答报文缺少opRep节点。", "ParserHelper_1", "ebg-receipt-banks-dybc-dc", new Object[0]));
        }
        // getChildTextTrim returns null when the element is missing.
        String retCode = opRep.getChildTextTrim("retCode");
        String errMsg = opRep.getChildTextTrim("errMsg");
        // A missing retCode (null) counts as a failure, and the message then shows null as the
        // code.
        if (!SUCCESS_CODE.equals(retCode)) {
            logger.error("银行返回错误，返回码：{}，错误描述：{}", retCode, errMsg);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回错误，返回码：%1$s，错误描述：%2$s。", "ParserHelper_2", "ebg-receipt-banks-dybc-dc", new Object[0]), retCode, errMsg));
        }
    }
}
