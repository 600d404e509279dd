/*
 * Uploads one file through the front proxy and checks the reply. doBiz puts the subclass's charset
 * on the context and builds the request with packUplaodFileXML. It then sends it with
 * sendAndRecvMsg and checks the reply with parseUplaodFileXML, setting the context process flag at
 * each stage. Subclasses supply the business type, file content and charset, and can add request
 * fields through getXmlExtMap. A success returns true and every failure surfaces as a service
 * exception.
 */
package kd.ebg.receipt.business.receipt.proxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractBankXmlImpl;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public abstract class AbstractProxyUploadImpl extends AbstractBankXmlImpl {

    /**
     * Its value becomes the bizType in the request head built by packUplaodFileXML.
     */
    public abstract String getUploadFile();

    public abstract String getFileContent();

    /**
     * doBiz keeps this charset on the context for the whole call, so both the request
     * serialisation and the reply parsing use it.
     */
    public abstract String getCharSetName();

    public static Element createHead(String bizType) {
        return createHead(bizType, Sequence.genSequence());
    }

    public static Element createHead(String bizType, String seqno) {
        Element head = new Element("head");
        // The date is written as eight digits (year, month, day) with no separators, and the time
        // below uses hyphens, for example 09-30-05.
        JDomUtils.addChild(head, "reqDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(head, "reqTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
        JDomUtils.addChild(head, "bizType", bizType);
        JDomUtils.addChild(head, "sequence", seqno);
        return head;
    }

    public static BankResponse parseHeader(Element root) {
        // The head element and its rspcode are required and fail the parse when absent; rspMsg may
        // be missing and then reads as blank.
        Element Head = JDomUtils.getChildElementNotNull(root, "head");
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode", ResManager.loadKDString("响应码", "AbstractProxyUploadImpl_0", "ebg-receipt-business"));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);
        return response;
    }

    public boolean doBiz(String fileName) {
        // The test data only decides whether the bank call is skipped; when a call is made, the
        // real reply replaces it.
        String rspStr = EBContext.getContext().getUnitTestData();
        // The saved charset is restored in finally, so the caller's context ends unchanged whether
        // the upload succeeds or throws.
        String loginCharSetName = RequestContextUtils.getCharset();
        try {
            // This is set before packing because packUplaodFileXML and parseUplaodFileXML both
            // read the charset back from the context.
            EBContext.getContext().setCharsetName(getCharSetName());
            EBContext.getContext().setProcessFlag(PROXY_PROCESS_PACK);
            String rqstStr = packUplaodFileXML(fileName);
            boolean isTest = EBContext.getContext().isUnitTest();
            // In unit-test mode with no canned reply, the request is built but never sent, and the
            // upload counts as successful.
            if (isTest && StringUtils.isEmpty(rspStr)) {
                return true;
            }
            rspStr = sendAndRecvMsg(rqstStr);
            EBContext.getContext().setProcessFlag(PROXY_PROCESS_PARSE);
            return parseUplaodFileXML(rspStr);
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            EBContext.getContext().setCharsetName(loginCharSetName);
        }
    }

    // 提供扩展到接入项的报文，子报文内
    public Map<String, Object> getXmlExtMap() {
        // The default adds nothing; subclasses override it to return name/value pairs that are
        // appended under reqPara.
        Map<String, Object> extParamMap = new HashMap<>(16);
        return extParamMap;
    }

    // 扩展报文
    public void setExtXml(Element reqPara) {
        Map<String, Object> extParamMap = getXmlExtMap();
        // A null element, or a null or empty map, adds nothing. Each value is cast to String, so a
        // value of any other type makes the cast throw.
        if (reqPara != null && extParamMap != null && extParamMap.size() > 0) {
            for (Map.Entry<String, Object> entry : extParamMap.entrySet()) {
                JDomUtils.addChild(reqPara, entry.getKey(), (String) entry.getValue());
            }
        }
    }
    public String packUplaodFileXML(String fileName) {
        Element simulator = JDomUtils.createRoot("simulator");
        // Builds simulator, then head and body, then reqPara. reqPara holds the file name twice
        // (as file and fileName), then the content, then any extension fields.
        Element head = createHead(getUploadFile());
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "file", fileName);
        JDomUtils.addChild(reqPara, "fileName", fileName); //  文件名
        JDomUtils.addChild(reqPara, "fileContent", getFileContent()); // 文件内容
        setExtXml(reqPara); // 扩展自定义报文
        return JDomUtils.root2String(simulator, EBContext.getContext().getCharsetName());
    }

    public boolean parseUplaodFileXML(String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());
        BankResponse rsp = parseHeader(root);
        // The head code must equal BIZ_SUCCESS exactly, case included; anything else throws with
        // the code and message.
        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件上传异常 ，%1$s %2$s。", "AbstractProxyUploadImpl_4", "ebg-receipt-business"), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", ResManager.loadKDString("业务状态码", "AbstractProxyUploadImpl_2", "ebg-receipt-business"));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");
        // The trimmed business status may be BIZ_SUCCESS or SUCCESS in any case. Any failure
        // throws, so the method never returns false.
        if (!"BIZ_SUCCESS".equalsIgnoreCase(ReturnCode) && !"SUCCESS".equalsIgnoreCase(ReturnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件上传失败 ，%1$s %2$s。", "AbstractProxyUploadImpl_5", "ebg-receipt-business"), ReturnCode, ReturnMsg));
        }
        return true;
    }

    public String sendAndRecvMsg(String rqstStr) {
        try {
            EBContext.getContext().setProcessFlag(PROXY_PROCESS_CONNECTION);
            ConnectionFactory factory = getConnectionFactory();
            IConnection conn = getFrontProxyConnection(factory);
            openConnection(conn);
            EBContext.getContext().setProcessFlag(PROXY_PROCESS_CONNECTED);
            try (OutputStream os = getOutputStream(conn)) {
                send(os, rqstStr);
                // The output side is closed before the input stream is obtained, so the whole
                // request is written before the reply is read.
                closeOutputStreamQuietly(os);
                try (InputStream is = getInputStream(conn)) {
                    String rspStr = recv(is);
                    closeInputStreamQuietly(is);
                    return rspStr;
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
