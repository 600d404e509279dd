/*
 * Builds the shared JDOM pieces of each request message: a header element and a request element
 * that the transaction classes fill in and wrap. Header values come partly from the arguments and
 * partly from the bank parameters of the current request context. It must therefore run where that
 * context holds the account's CUST_NO and USER_NO. Unset values produce elements with empty text
 * rather than missing elements.
 */
package kd.ebg.receipt.banks.cdb.ccip.service.util;

import com.google.common.base.Strings;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.receipt.banks.cdb.ccip.CdbCcipMetaDataImpl;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Element;

/**
 * 国家开发银行现金管理（经前置机）的报文组装：
 * Transaction{Transaction_Header{SYS_TX_CODE, SYS_REQ_TIME, SYS_EVT_TRACE_ID, CUST_NO, USER_NO[, TOTAL_PAGE, PAGE_JUMP]},
 * Transaction_Body/request{Svc_Cd, Rqs_Jrnl_No, 交易字段（CDATA）...}}。
 */
public class CommonPacker {

    /**
     * Gives 17 digits with no separators, from year to milliseconds. The formatter is immutable,
     * so one static instance serves every call.
     */
    private static final DateTimeFormatter REQ_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /**
     * 不分页交易（签到、回单文件申请）的报文头。
     */
    public static Element packCommonHeader(String txCode, String seq) {
        Element header = new Element("Transaction_Header");
        JDomExtUtils.addChild(header, "SYS_TX_CODE", txCode);
        // Uses the local clock at the moment the header is built, so two headers built for one
        // message could differ.
        JDomExtUtils.addChild(header, "SYS_REQ_TIME", LocalDateTime.now().format(REQ_TIME));
        JDomExtUtils.addChild(header, "SYS_EVT_TRACE_ID", seq);
        JDomExtUtils.addChild(header, "CUST_NO", Strings.nullToEmpty(RequestContextUtils.getBankParameterValue(CdbCcipMetaDataImpl.CUST_NO)));
        JDomExtUtils.addChild(header, "USER_NO", Strings.nullToEmpty(RequestContextUtils.getBankParameterValue(CdbCcipMetaDataImpl.USER_NO)));
        return header;
    }

    /**
     * 分页交易的报文头：另带总页数（请求时一般为空，应答时银行填写）和要查询的页码。
     */
    public static Element packCommonHeader(String txCode, String seq, String totalPage, String pageJump) {
        // The paging fields are appended after the common ones, so TOTAL_PAGE and PAGE_JUMP always
        // follow USER_NO.
        Element header = packCommonHeader(txCode, seq);
        JDomExtUtils.addChild(header, "TOTAL_PAGE", Strings.nullToEmpty(totalPage));
        JDomExtUtils.addChild(header, "PAGE_JUMP", Strings.nullToEmpty(pageJump));
        return header;
    }

    /**
     * 交易体 request 节点，带服务代码和请求流水号，交易字段由调用方追加。
     */
    public static Element packComEntity(String svcCode, String seq) {
        Element request = new Element("request");
        // Service code and journal number are written as CDATA children, unlike the plain-text
        // header values.
        JDomExtUtils.addChildCDData(request, "Svc_Cd", svcCode);
        JDomExtUtils.addChildCDData(request, "Rqs_Jrnl_No", seq);
        return request;
    }
}
