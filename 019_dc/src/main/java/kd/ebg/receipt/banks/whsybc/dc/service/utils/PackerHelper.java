/*
 * Builds the framed request string for the bank. packXML takes a per-second serial from getSeq and
 * builds the opReq body from the login parameters and ReqParam. It has SignHelper sign a
 * msg-wrapped copy of that body, places Sign and then the body under BankData, and prefixes the
 * serial, the padded op code and the padded byte length. seriMap is shared static state that only
 * the synchronized getSeq touches. Login values come from RequestContextUtils and the charset
 * comes from EBContext, so both contexts must be set before calling.
 */
package kd.ebg.receipt.banks.whsybc.dc.service.utils;

import static kd.ebg.egf.common.utils.xml.JDomUtils.addChild;
import static kd.ebg.egf.common.utils.xml.JDomUtils.createRoot;
import static kd.ebg.receipt.banks.whsybc.dc.SdcsMetaDataImpl.CONST_ID;
import static kd.ebg.receipt.banks.whsybc.dc.SdcsMetaDataImpl.CST_NO;
import static kd.ebg.receipt.banks.whsybc.dc.SdcsMetaDataImpl.USER_ID;
import static kd.ebg.receipt.banks.whsybc.dc.SdcsMetaDataImpl.USER_NO;

import com.google.common.base.Strings;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 组装发往银行的请求：流水号 + 操作码（左补0至25位）+ 报文长度（左补0至8位）+ 已签名的 BankData XML。
 */
public class PackerHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PackerHelper.class);

    /**
     * Formats reqTime, while the serial takes its own timestamp through DateTimeUtils, so the two
     * can differ near a second boundary.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * 每秒内已发出的流水号个数，键为 yyyyMMddHHmmss；只在同步的 getSeq 中访问。
     */
    private static final Map<String, Integer> seriMap = new HashMap<String, Integer>(16);

    /**
     * 流水号：14位时间 + 固定编号 + 客户ID标识 + 4位序号。
     */
    public static synchronized String getSeq() {
        // The key has one-second resolution, so calls within the same second share a key and only
        // the counter tells them apart.
        String yyyyMMddHHmmss = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
        Integer count = seriMap.get(yyyyMMddHHmmss);
        if (count == null) {
            // Old seconds are dropped only when a new second arrives and more than ten keys are
            // held, which keeps the map small.
            if (seriMap.size() > 10) {
                seriMap.clear();
            }
            count = 1;
        } else {
            // For example, the third call within one second gets count 3, which is written as
            // 0003.
            count++;
        }
        seriMap.put(yyyyMMddHHmmss, count);
        // A missing CONST_ID or USER_ID contributes nothing, which shortens the serial.
        return yyyyMMddHHmmss
                + Strings.nullToEmpty(RequestContextUtils.getBankParameterValue(CONST_ID))
                + Strings.nullToEmpty(RequestContextUtils.getBankParameterValue(USER_ID))
                + StringHelper.leftAddZero(String.valueOf(count), 4);
    }

    /**
     * opReq：操作码、客户号、流水号、客户ID标识、企业操作员号（取自登录参数）和请求时间。
     */
    public static Element createRequestBody(String code, String seq) {
        Element request = new Element("opReq");
        addChild(request, "opname", code);
        // The parameter name also serves as the element name.
        addChild(request, CST_NO, RequestContextUtils.getBankParameterValue(CST_NO));
        addChild(request, "serialNo", seq);
        addChild(request, USER_ID, RequestContextUtils.getBankParameterValue(USER_ID));
        addChild(request, USER_NO, RequestContextUtils.getBankParameterValue(USER_NO));
        addChild(request, "reqTime", LocalDateTime.now().format(DATE_TIME_FORMATTER));
        return request;
    }

    public static Element crateParamElement(Map<String, String> data) {
        Element param = new Element("ReqParam");
        // Each entry becomes one child element, in the map's iteration order.
        data.forEach((key, value) -> addChild(param, key, value));
        return param;
    }

    /**
     * 签名覆盖 msg 包装后的 opReq（UTF-8 序列化）；PubKey 为空。
     */
    public static Element createRequestHander(Element body) {
        // The signed text is the UTF-8 serialization of the wrapped copy, whatever context charset
        // is later used for sending.
        String databody = JDomUtils.root2StringNoIndentLineNoSeparator(createSignElement(body), "UTF-8");
        Element root = createRoot("BankData");
        Element signElement = new Element("Sign");
        addChild(signElement, "SignedData", SignHelper.sign(databody));
        addChild(signElement, "PubKey", "");
        addChild(root, signElement);
        return root;
    }

    /**
     * 签名服务的请求报文，opReq 以副本放入 origin_data（一个节点只能有一个父节点）。
     */
    public static Element createSignElement(Element element) {
        Element root = new Element("msg");
        Element header = new Element("msg_head");
        addChild(header, "msg_type", "0");
        addChild(header, "msg_id", "1005");
        addChild(header, "msg_sn", "0");
        addChild(header, "version", "1");
        addChild(root, header);
        Element bodyElement = new Element("msg_body");
        Element originData = new Element("origin_data");
        originData.addContent(element.clone());
        addChild(bodyElement, originData);
        addChild(root, bodyElement);
        return root;
    }

    public static StringBuilder createReportHeader(Element bankData, String code, String serial) {
        StringBuilder header = new StringBuilder(serial);
        // padStart only adds zeros, so a code of 25 or more characters is kept as it is and the
        // header grows longer.
        header.append(Strings.padStart(code, 25, '0'));
        // For example, a BankData of 1234 bytes gives 00001234.
        header.append(Strings.padStart(getElementLength(bankData), 8, '0'));
        return header;
    }

    /**
     * 上下文字符集下的字节长度；出错时记录日志并返回 "0"。
     */
    public static String getElementLength(Element element) {
        int bodyLength = 0;
        try {
            String charsetName = EBContext.getContext().getCharsetName();
            // Counts bytes rather than characters, so a multi-byte character adds more than one.
            bodyLength = JDomUtils.root2StringNoIndentLineNoSeparator(element.clone(), charsetName).getBytes(charsetName).length;
        } catch (Exception e) {
            logger.error("获取报文长度异常", e);
        }
        return String.valueOf(bodyLength);
    }

    /**
     * 标准报文：流水号 + 操作码 + 报文长度 + 报文数据。ReqParam 在签名前加入 opReq，BankData 中 Sign 在前、opReq 在后。
     */
    public static String packXML(Map<String, String> param, String code) {
        String seq = getSeq();
        Element body = createRequestBody(code, seq);
        // ReqParam must be added before signing so that the signature covers it.
        addChild(body, crateParamElement(param));
        Element bankData = createRequestHander(body);
        // The body is attached after signing, so the signed copy never contains Sign, and Sign
        // comes before opReq.
        addChild(bankData, body);
        // The length is measured on the finished BankData, so nothing may be added to BankData
        // after this line.
        StringBuilder transaction = createReportHeader(bankData, code, seq);
        // Serialized in the same charset the length was measured in, so the header matches the
        // bytes that follow.
        transaction.append(JDomUtils.root2StringNoIndentLineNoSeparator(bankData, EBContext.getContext().getCharsetName()));
        return transaction.toString();
    }
}
