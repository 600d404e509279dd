/*
 * Turns a bank reply string into a JDOM root and reads its head and body. detailParser and
 * receiptParser both go through parseRoot and then checkHead, so an empty reply or a non-success
 * code throws ReceiptException before any body field is read. getRespondCode skips checkHead: it
 * only logs a code other than success and returns it, leaving the decision to the caller. The only
 * shared state is the static logger.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

/**
 * Reads the bank's GBK replies CBHB/{head, body}. head/RespondCode "000000" is success; any other
 * code is thrown with head/RespondInfo.
 */
public class ResponseParser {
    private static EBGLogger log = EBGLogger.getInstance().getLogger(ResponseParser.class);

    /**
     * Compared with SUCCESS_CODE.equals(code), so a missing RespondCode (null) also counts as a
     * failure.
     */
    public static final String SUCCESS_CODE = "000000";

    /**
     * EDSQ01 reply: one map per body/List/Row with the keys printTaskId, amount and vouch_Type,
     * appended to mapList in the bank's order.
     */
    public static void detailParser(String response, List<Map<String, String>> mapList) {
        // An empty reply throws here, before any XML parsing is tried.
        Element root = parseRoot(response);
        checkHead(root);
        Element body = root.getChild("body");
        // A success reply with no body, or no List under it, adds no rows. mapList is only
        // appended to and never cleared, so rows the caller put in earlier stay.
        if (body == null) {
            return;
        }
        Element list = body.getChild("List");
        if (list == null) {
            return;
        }
        List<Element> rows = list.getChildren("Row");
        for (Element row : rows) {
            // Each row gets a new map with all three keys. A missing child tag gives that key a
            // null value.
            Map<String, String> map = Maps.newHashMapWithExpectedSize(8);
            map.put("printTaskId", row.getChildTextTrim("PRINTTASKID"));
            map.put("amount", row.getChildTextTrim("AMOUNT"));
            map.put("vouch_Type", row.getChildTextTrim("VOUCH_TYPE"));
            mapList.add(map);
        }
    }

    /**
     * EDSQ02 reply: body/HLOGN (the bank's journal number) and body/PDFUrl (where the receipt
     * file lies).
     */
    public static Map<String, String> receiptParser(String response) {
        Element root = parseRoot(response);
        checkHead(root);
        // With no body the map stays empty, so get("HLOGN") and get("PDFUrl") return null.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
        Element body = root.getChild("body");
        if (body != null) {
            map.put("HLOGN", body.getChildTextTrim("HLOGN"));
            map.put("PDFUrl", body.getChildTextTrim("PDFUrl"));
        }
        return map;
    }

    /**
     * The head/RespondCode of a reply, without judging it. Used for the file service, whose codes
     * the caller tells apart.
     */
    public static String getRespondCode(String response) {
        Element root = parseRoot(response);
        Element head = root.getChild("head");
        if (head == null) {
            // A reply without a head gives "" instead of an exception, so it matches none of the
            // codes the caller tests for.
            return "";
        }
        String code = head.getChildTextTrim("RespondCode");
        if (!SUCCESS_CODE.equals(code)) {
            log.info("渤海银行返回码：" + code + "，返回信息：" + head.getChildTextTrim("RespondInfo"));
        }
        // A head without RespondCode is also turned into "".
        return code == null ? "" : code;
    }

    private static Element parseRoot(String response) {
        if (EBGStringUtils.isEmpty(response)) {
            throw new ReceiptException(ResManager.loadKDString("渤海银行响应报文为空。",
                    "ResponseParser_0", "ebg-receipt-banks-cbhb-dc"));
        }
        // Parsed as GBK, the same charset SocketUtils uses to encode and decode the messages.
        return JDomUtils.string2Root(response, SocketUtils.ENCODING);
    }

    private static void checkHead(Element root) {
        Element head = root.getChild("head");
        if (head == null) {
            throw new ReceiptException(ResManager.loadKDString("渤海银行响应报文缺少报文头。",
                    "ResponseParser_1", "ebg-receipt-banks-cbhb-dc"));
        }
        String code = head.getChildTextTrim("RespondCode");
        // For example RespondCode E10001 throws a message that contains "E10001", which is what
        // the test checks.
        if (!SUCCESS_CODE.equals(code)) {
            String info = head.getChildTextTrim("RespondInfo");
            throw new ReceiptException(String.format(ResManager.loadKDString("渤海银行返回码：%1$s，返回信息：%2$s。",
                    "ResponseParser_2", "ebg-receipt-banks-cbhb-dc"), code, info));
        }
    }
}
