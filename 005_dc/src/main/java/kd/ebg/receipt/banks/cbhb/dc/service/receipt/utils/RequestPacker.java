/*
 * Builds the XML request strings for two bank transactions: a detail query for one account on one
 * day, and a receipt fetch by print task ID. Each pack method creates a CBHB root and attaches a
 * head from getRequestHeadPacker with its own transaction code. It then adds a body holding the
 * request fields and serializes the whole document to a string. The head is rebuilt on every call,
 * so each request carries a fresh sequence number and the current time.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Document;
import org.jdom2.Element;

public class RequestPacker {

    /*
     * @param transDate 查询日期
     * @param cifNo 客户号
     * @param userId 用户号
     * @param isSubAccNo 是否多级账户
     * @param accNo 账号
     * */
    public static String detailPack(String transDate, String cifNo, String userId, boolean isSubAccNo, String accNo) {
        Element CBHB = new Element("CBHB");
        // 报文头 随机流水
        JDomUtils.addChild(CBHB, RequestPacker.getRequestHeadPacker("EDSQ01", cifNo, userId));

        // 报文体
        Element body = JDomUtils.addChild(CBHB, "body");
        // BeginDate and EndDate both take transDate, so the query always covers a single day.
        JDomUtils.addChild(body, "BeginDate", transDate);
        JDomUtils.addChild(body, "EndDate", transDate);
        // Paging and voucher-type fields are still sent, as empty elements.
        JDomUtils.addChild(body, "PageNo", "");
        JDomUtils.addChild(body, "NumOfPage", "");
        JDomUtils.addChild(body, "VunchType", "");
        JDomUtils.addChild(body, "AccountNo", accNo);
        // SubCifNo is added only for multi-level accounts longer than ten characters. For example,
        // a 12-character account number sends its first 10 characters. The emptiness check runs
        // before length().
        if (isSubAccNo && EBGStringUtils.isNotEmpty(accNo) && accNo.length() > 10) {
            JDomUtils.addChild(body, "SubCifNo", accNo.substring(0, 10));
        }
        return JDomUtils.doc2StrGBK(new Document(CBHB));
    }

    /*
     * @param cifNo 客户号
     * @param printTaskId 回单ID,
     * @param vouch_Type 回单类型
     * @param userId 操作人
     * @param isSubAccNo 是否多级账户
     * @param accNo 账号
     * */
    public static String receiptPack(String cifNo, String printTaskId, String vouch_Type, String userId, boolean isSubAccNo, String accNo) {
        Element CBHB = new Element("CBHB");
        // 报文头 随机流水
        JDomUtils.addChild(CBHB, RequestPacker.getRequestHeadPacker("EDSQ02", cifNo, userId));

        // 报文体
        Element body = JDomUtils.addChild(CBHB, "body");
        JDomUtils.addChild(body, "PRINTTASKID", printTaskId);
        JDomUtils.addChild(body, "VOUCH_TYPE", vouch_Type);
        // Uses the same SubCifNo rule as detailPack, although this body carries no AccountNo
        // element.
        if (isSubAccNo && EBGStringUtils.isNotEmpty(accNo) && accNo.length() > 10) {
            JDomUtils.addChild(body, "SubCifNo", accNo.substring(0, 10));
        }
        return JDomUtils.doc2StrGBK(new Document(CBHB));
    }

    /**
     * 报文头打包
     *
     * @param transCode 交易代码
     * @param cifNo     客户号
     * @param userId    操作人
     * @return Element
     */
    public static Element getRequestHeadPacker(String transCode, String cifNo, String userId) {
        String radomNum;
        // A new sequence is generated per call, so two requests never share a head.
        radomNum = Sequence.genSequence();

        // Local clock time formatted to 14 digits, from the year down to the second.
        String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        Element head = new Element("head");
        JDomExtUtils.addChild(head, "Locale", "zh_CN");
        JDomExtUtils.addChild(head, "RequestTime", dateTime);
        // The response-side fields are sent empty.
        JDomExtUtils.addChild(head, "RespondTime", "");
        JDomExtUtils.addChild(head, "UserId", userId);
        JDomExtUtils.addChild(head, "CifNo", cifNo);
        JDomExtUtils.addChild(head, "TransCode", transCode);
        JDomExtUtils.addChild(head, "ClientSeqno", radomNum);
        JDomExtUtils.addChild(head, "RecordIndex", "");
        JDomExtUtils.addChild(head, "RecordMax", "");
        JDomExtUtils.addChild(head, "BankSeqno", "");
        JDomExtUtils.addChild(head, "RespondCode", "");
        JDomExtUtils.addChild(head, "RespondInfo", "");
        JDomExtUtils.addChild(head, "RecordTotal", "");
        JDomExtUtils.addChild(head, "RecordCount", "");
        JDomExtUtils.addChild(head, "TransPatches", "");
        return head;
    }
}
