package kd.ebg.receipt.banks.czccb.dc.service.receipt.util;

import java.io.StringReader;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Reads CZCCB_DC replies: an 8-digit length, then a header block (RetCode, RetMsg) and a body
 * block, optionally followed by a signature block. RetCode "000000" is success; any other code is
 * thrown with RetMsg.
 */
public class ResponseParser {

    public static final String SUCCESS_CODE = "000000";

    /**
     * Receipt query reply: the Base64 text of the receipt PDF in body/FileContent.
     */
    public static String receiptParser(String responseStr) {
        Element root = parseResponse(responseStr);
        Element body = root.getChild("body");
        String fileContent = body == null ? null : body.getChildTextTrim("FileContent");
        if (EBGStringUtils.isEmpty(fileContent)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("沧州银行回单查询响应中没有回单文件内容。",
                    "ResponseParser_0", "ebg-receipt-banks-czccb-dc"));
        }
        return fileContent;
    }

    /**
     * Parses a reply into one element holding its head and body blocks and checks head/RetCode.
     */
    public static Element parseResponse(String responseStr) {
        if (EBGStringUtils.isEmpty(responseStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("沧州银行响应报文为空。",
                    "ResponseParser_1", "ebg-receipt-banks-czccb-dc"));
        }
        String message = responseStr.trim();
        int start = message.indexOf('<');
        if (start < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("沧州银行响应报文格式错误：%s",
                    "ResponseParser_2", "ebg-receipt-banks-czccb-dc"), message));
        }
        // Drops the length prefix and any XML declaration; the blocks have no common root.
        message = message.substring(start).replaceAll("<\\?xml[^>]*\\?>", "");
        Element root;
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder.setExpandEntities(false);
            root = builder.build(new StringReader("<response>" + message + "</response>")).getRootElement();
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("沧州银行响应报文解析失败：%s",
                    "ResponseParser_3", "ebg-receipt-banks-czccb-dc"), e.getMessage()), e);
        }
        Element head = root.getChild("head");
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("沧州银行响应报文缺少报文头。",
                    "ResponseParser_4", "ebg-receipt-banks-czccb-dc"));
        }
        String retCode = head.getChildTextTrim("RetCode");
        if (!SUCCESS_CODE.equals(retCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("沧州银行返回码：%1$s，返回信息：%2$s。",
                    "ResponseParser_5", "ebg-receipt-banks-czccb-dc"), retCode, head.getChildTextTrim("RetMsg")));
        }
        return root;
    }
}
