/*
 * Builds the XML request strings sent to the bank, each a Message root with a Head and a Body
 * serialized as UTF-8. One builder asks for a page of one day's transactions for an account, and
 * the other asks for the receipt of one transaction. Both take their Head from headPack, which
 * stamps the trade code, the current local time and a new sequence on each call.
 */
package kd.ebg.receipt.banks.zzb.dc.service.receipt.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Document;
import org.jdom2.Element;


/**
 * Has only static builders and keeps no state.
 */
public class RequestPack {

    public RequestPack() {

    }

    /**
     * 组装请求报文xml
     *
     * @return xml
     */
    public static String detailtRequest(String acNo, String transDate, String currentPage) {

        // 构造报文结构
        String TrsCode = "B2EActTrsQry";//交易代码

        // BeginDate and EndDate both take transDate, so the query covers exactly one day, one page
        // at a time.
        Element root = JDomExtUtils.createRoot("Message");
        // 构造Head
        JDomUtils.addChild(root, headPack(TrsCode));
        // 构造Body
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AcNo", acNo);
        JDomUtils.addChild(body, "BeginDate", transDate);
        JDomUtils.addChild(body, "EndDate", transDate);
        // Page size is fixed at 50, and the caller chooses which page with currentPage.
        JDomUtils.addChild(body, "PageCount", "50");
        JDomUtils.addChild(body, "PageNo", currentPage);
        // The optional filters are sent as empty elements rather than left out.
        JDomUtils.addChild(body, "PayeeAcNo", "");
        JDomUtils.addChild(body, "BeginAmount", "");
        JDomUtils.addChild(body, "EndAmount", "");
        JDomUtils.addChild(body, "SortFlg", "");
        JDomUtils.addChild(body, "DcFlag", "");

        return JDomUtils.doc2StrUTF8(new Document(root));
    }

    /**
     * 组装请求报文xml
     *
     * @return xml
     */
    public static String receiptRequest(String acNo, String transDate, String QueryJnlNo,String Amount) {

        // 构造报文结构
        String TrsCode = "B2EDigitalReceiptInfoQuery";//交易代码

        Element root = JDomExtUtils.createRoot("Message");
        // 构造Head
        JDomUtils.addChild(root, headPack(TrsCode));
        // 构造Body
        Element body = JDomUtils.addChild(root, "Body");
        // A single List/Map entry means each request asks about exactly one transaction.
        Element List = JDomUtils.addChild(body, "List");
        Element Map = JDomUtils.addChild(List, "Map");
        JDomUtils.addChild(Map, "QueryJnlNo", QueryJnlNo);
        JDomUtils.addChild(Map, "Amount", Amount);
        JDomUtils.addChild(Map, "AcNo", acNo);
        JDomUtils.addChild(Map, "PayeeAcNo", "");
        // QueryDate is passed through as given; BankReceiptFetchListImpl supplies it as yyyyMMdd.
        JDomUtils.addChild(Map, "QueryDate", transDate);

        return JDomUtils.doc2StrUTF8(new Document(root));
    }


    /**
     * 报文头
     *
     * @return xml
     */
    public static Element headPack(String TrsCode) {

        // Each head gets a fresh sequence and a timestamp in yyyy-MM-dd HH:mm:ss form taken from
        // the local clock.
        String ERPJnlNo = Sequence.gen18Sequence();
        String ERPTrsTimestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Element head = new Element("Head");
        JDomUtils.addChild(head, "TrsCode",TrsCode);
        JDomUtils.addChild(head, "ERPTrsTimestamp",ERPTrsTimestamp);
        JDomUtils.addChild(head, "ERPJnlNo",ERPJnlNo);
        return head;
    }

}
