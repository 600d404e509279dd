/*
 * Builds signed XML request messages for the bank and supplies date formatting and serial-number
 * helpers. The main path is packXML: getSeq yields a serial, and createRequestBody with
 * crateParamElement builds the opReq element. createRequestHander wraps a copy of opReq in a msg
 * envelope, has SignHelper sign that text and returns a BankData root holding the signature, and
 * the original opReq is then appended under that root. createReportHeader then prefixes the
 * serial, the padded operation code and the payload byte length to the serialized XML. The shared
 * state is the static serial counter map, guarded by getSeq's lock.
 */
package kd.ebg.receipt.banks.dybc.dc.service.utils;

import static kd.ebg.egf.common.utils.xml.JDomUtils.addChild;
import static kd.ebg.egf.common.utils.xml.JDomUtils.createRoot;
import static kd.ebg.receipt.banks.dybc.dc.SdcsMetaDataImpl.CONST_ID;
import static kd.ebg.receipt.banks.dybc.dc.SdcsMetaDataImpl.CST_NO;
import static kd.ebg.receipt.banks.dybc.dc.SdcsMetaDataImpl.USER_ID;
import static kd.ebg.receipt.banks.dybc.dc.SdcsMetaDataImpl.USER_NO;

import com.google.common.base.Strings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PackerHelper {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PackerHelper.class);
    /**
     * Maps localized transfer labels to codes. The keys are loaded once at class initialization in
     * whatever language ResManager resolves at that moment, so lookups must use text in that same
     * language.
     */
    public static final Map<String, String> DSCRPCODEMAP = new HashMap<String, String>(16);


    static {
        DSCRPCODEMAP.put(ResManager.loadKDString("直接上划", "PackerHelper_0", "ebg-receipt-banks-dybc-dc", new Object[0]), "8201");
        DSCRPCODEMAP.put(ResManager.loadKDString("直接下拨", "PackerHelper_1", "ebg-receipt-banks-dybc-dc", new Object[0]), "8202");
        DSCRPCODEMAP.put(ResManager.loadKDString("同级调拨", "PackerHelper_2", "ebg-receipt-banks-dybc-dc", new Object[0]), "8205");
    }

    /**
     * DateTimeFormatter is immutable and thread-safe, so these shared static instances can be used
     * from any thread.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final DateTimeFormatter MONTH_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM");

    /**
     * Holds per-second call counts keyed by the 14-digit timestamp. It is touched only inside
     * synchronized getSeq because HashMap is not thread-safe.
     */
    private static final Map<String, Integer> seriMap = new HashMap<String, Integer>(16);

    //线程号
    public static String getThreadSeq() {
        // Reads the value that setThreadSeq stores under the same running-parameter key in the
        // current request context.
        return RequestContextUtils.getRunningParam("ThreadSeq");
    }

    //线程号
    public static void setThreadSeq(String value) {
        RequestContextUtils.setRunningParam("ThreadSeq", value);
    }

    public static String formatDateTime(LocalDateTime localDateTime) {
        return localDateTime.format(DATE_TIME_FORMATTER);
    }

    public static String formatDate(LocalDate localDate) {
        return localDate.format(DATE_FORMATTER);
    }

    public static String formatMonth(LocalDate localDate) {
        return localDate.format(MONTH_FORMATTER);
    }

    public static LocalDate parseDate(String dateStr) {
        // The input must be eight digits in yyyyMMdd form; any other shape throws
        // DateTimeParseException.
        return LocalDate.parse(dateStr, DATE_FORMATTER);
    }

    public static LocalDateTime parseDateTime(String dateTimeStr) {
        return LocalDateTime.parse(dateTimeStr, DATE_TIME_FORMATTER);
    }

    public static Element createRequestHander(Element element) {

        // The envelope is serialized as UTF-8 with no indentation or line separators, and that
        // exact text is what gets signed.
        String databody = JDomUtils.root2StringNoIndentLineNoSeparator(createSignElement(element), "UTF-8");
        Element root = createRoot("BankData");
        Element signElement = new Element("Sign");
        addChild(signElement, "SignedData", SignHelper.sign(databody));
        addChild(signElement, "PubKey", "");
        addChild(root, signElement);

        return root;
    }

    public static Element createSignElement(Element element) {
        Element root = new Element("msg");
        Element header = new Element("msg_head");
        addChild(header, "msg_type", "0");
        addChild(header, "msg_id", "1005");
        addChild(header, "msg_sn", "0");
        addChild(header, "version", "1");
        addChild(root, header);
        Element bodyElement = new Element("msg_body");
        Element detailData = new Element("origin_data");
        // A clone is added here because packXML later attaches the original opReq under BankData,
        // and a JDOM element can have only one parent.
        detailData.addContent(element.clone());
        addChild(bodyElement, detailData);
        addChild(root, bodyElement);
        return root;
    }


    public static Element createRequestBody(String code, String seq) {
        Element request = new Element("opReq");
        addChild(request, "opname", code);
        // The customer, user ID and operator values come from the bank login parameters in the
        // current request context.
        addChild(request, CST_NO, RequestContextUtils.getBankParameterValue(CST_NO));
        addChild(request, "serialNo", seq);
        addChild(request, USER_ID, RequestContextUtils.getBankParameterValue(USER_ID));
        addChild(request, USER_NO, RequestContextUtils.getBankParameterValue(USER_NO));
        // reqTime is taken at the moment the body is built, in yyyyMMddHHmmss form.
        addChild(request, "reqTime", PackerHelper.formatDateTime(LocalDateTime.now()));
        return request;
    }

    public static Element crateParamElement(Map<String, String> data) {
        return crateElement("ReqParam", data);

    }

    public static Element crateElement(String name, Map<String, String> data) {
        Element requesrElement = new Element(name);
        // Adds one child per entry, in the iteration order of the given map.
        data.forEach((key, value) -> addChild(requesrElement, key, value));
        return requesrElement;

    }

    // 标准报文，报文长度不足8位左补0
    public static StringBuilder createReportHeader(Element bodyEelement, String WFRFCODE, String serial) {
        // The serial is used as is; only the code is padded to 25 characters and the length to 8.
        // For code OP1 the middle field is 22 zeros followed by OP1. Strings.padStart never
        // truncates, so a longer value widens the header.
        StringBuilder header = new StringBuilder(serial);
        header.append(Strings.padStart(WFRFCODE, 25, '0'));
        header.append(Strings.padStart(getElementLength(bodyEelement), 8, '0'));
        return header;
    }

    public static String addUrl() {
        return "/yqbank/APIReqServlet";
    }

    /**
     * Synchronized so that concurrent callers in this JVM get distinct counts within the same
     * second.
     */
    public static synchronized String getSeq() {
        String yyyyMMddHHmmss = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
        Integer coutInt = seriMap.get(yyyyMMddHHmmss);
        if (coutInt == null) {
            // The map is cleared only when a new second arrives while it already holds more than
            // ten entries, so the current second's counter is never reset partway through.
            if (seriMap.size() > 10) {
                seriMap.clear();
            }
            seriMap.put(yyyyMMddHHmmss, 1);
        } else {
            // Within one second, successive calls move the count from absent to 1, then 2, then 3.
            coutInt++;
            seriMap.put(yyyyMMddHHmmss, coutInt);
        }

        // The serial is the timestamp, then constid, then userId, then the count passed through
        // StringHelper.leftAddZero with width 4.
        return yyyyMMddHHmmss +
                RequestContextUtils.getBankParameterValue(CONST_ID) +
                RequestContextUtils.getBankParameterValue(USER_ID) +
                StringHelper.leftAddZero(String.valueOf(seriMap.get(yyyyMMddHHmmss)), 4);
    }

    public static String getElementLength(Element element) {
        int bodyLength = 0;
        try {
            String charsetName = EBContext.getContext().getCharsetName();
            // The length is counted in bytes of the context charset, so a character that encodes
            // to two bytes counts twice. The serialization matches the no-indent form that packXML
            // appends, which keeps the length field consistent with the payload.
            bodyLength = JDomUtils.root2StringNoIndentLineNoSeparator(element.clone(), charsetName).getBytes(charsetName).length;
        } catch (Exception e) {
            // On any failure the error is logged and the length falls back to 0, so a message is
            // still built, with a zero length field.
            logger.error("获取报文长度异常", e);
        }
        return String.valueOf(bodyLength);
    }


    public static String packXML(Map<String, String> param, String code) {
        /************************流水号************************/
        String seq = getSeq();

        /************************请求体************************/
        Element body = createRequestBody(code, seq);
        // ReqParam is attached to opReq before signing, so the signed envelope includes the
        // parameters.
        addChild(body, crateParamElement(param));
        Element hander = createRequestHander(body);
        // Appended only after signing; the signed envelope holds a clone, so this original can
        // take BankData as its parent.
        addChild(hander, body);
        // 生成标准报文：流水号+操作类型+报文长度+报文数据
        StringBuilder transaction = createReportHeader(hander, code, seq);
        transaction.append(JDomUtils.root2StringNoIndentLineNoSeparator(hander, EBContext.getContext().getCharsetName()));
        return transaction.toString();
    }

    /**
     * Works like the other overload but uses the caller's serial for both serialNo and the header
     * instead of calling getSeq.
     */
    public static String packXML(Map<String, String> param, String code,String seq) {
        /************************请求体************************/
        Element body = createRequestBody(code, seq);
        addChild(body, crateParamElement(param));
        Element hander = createRequestHander(body);
        addChild(hander, body);
        // 生成标准报文：流水号+操作类型+报文长度+报文数据
        StringBuilder transaction = createReportHeader(hander, code, seq);
        transaction.append(JDomUtils.root2StringNoIndentLineNoSeparator(hander, EBContext.getContext().getCharsetName()));
        return transaction.toString();
    }

    /**
     * 报文头：流水号左补0至23位，操作码左补0至25位，报文长度左补0至8位
     */
    public static StringBuilder createReportHander(Element myconcat, String SVRCODE, String serial) {
        // Unlike createReportHeader, this pads the serial to 23 characters and takes the length
        // field from StringHelper.getElementLength.
        String[] packageHead = {StringHelper.leftAddZero(serial, 23),
                StringHelper.leftAddZero(SVRCODE, 25),
                StringHelper.leftAddZero(StringHelper.getElementLength(myconcat), 8)
        };
        StringBuilder header = new StringBuilder();
        for (String h : packageHead) {
            header.append(h);
        }
        return header;
    }
}
