/*
 * Base for bank implementations that fetch a reconciliation or electronic-receipt file through the
 * front proxy's file-download interface. doBiz switches the context charset to the subclass's
 * charset and builds a "simulator" XML request. It sends the request over a front-proxy
 * connection, parses the reply into the file content and then restores the login charset.
 * Subclasses supply the business type placed in the header and the charset. Any failure is
 * rethrown as a service exception, and the process flag set in EBContext marks the stage reached.
 */
package kd.ebg.receipt.business.receipt.proxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractBankXmlImpl;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 对账单/电子回单需要调用代理文件下载接口的实现基类
 */
public abstract class AbstractProxyDownloadImpl extends AbstractBankXmlImpl {

    /**
     * 报文中用来设置业务号的值
     */
    public abstract String getDownloadFile();

    /**
     * 该业务的报文编码格式
     */
    public abstract String getCharSetName();

    /**
     * 创建请求报文通用报文头，使用新生成的流水号
     *
     * @param bizType
     *            业务类型
     */
    public static Element createHead(String bizType) {
        // Builds the header with a new sequence number from Sequence.genSequence.
        return createHead(bizType, Sequence.genSequence());
    }

    /**
     * 创建请求报文通用报文头
     *
     * @param bizType
     *            业务类型
     * @param seqno
     *            流水号
     */
    public static Element createHead(String bizType, String seqno) {
        Element head = new Element("head");
        // reqDate uses the basic ISO form and reqTime uses hyphens; for example, 14:05:09 on 5
        // March 2024 becomes "20240305" and "14-05-09".
        JDomUtils.addChild(head, "reqDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(head, "reqTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
        JDomUtils.addChild(head, "bizType", bizType);
        JDomUtils.addChild(head, "sequence", seqno);
        return head;
    }

    /**
     * 解析响应报文通用头
     * 
     * @param root
     *            响应报文
     */
    public static BankResponse parseHeader(Element root) {
        Element Head = JDomUtils.getChildElementNotNull(root, "head");
        // The head element and its rspcode are required, while a missing rspMsg becomes blank
        // text.
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode", ResManager.loadKDString("响应码", "AbstractProxyDownloadImpl_0", "ebg-receipt-business", new Object[0]));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);
        return response;
    }

    /**
     * 业务请求入口方法
     * 
     * @param fileName
     *            请求文件
     */
    public String doBiz(String fileName) {
        // The login charset is saved before the switch so that the finally block can put it back,
        // whether the call succeeds or fails.
        String loginCharSetName = RequestContextUtils.getCharset();
        try {
            /**
             * 1. 构建请求报文XML
             */
            EBContext.getContext().setCharsetName(getCharSetName());
            // The process flag moves from pack to connection, then connected, then parse, showing
            // how far the call got if it fails.
            EBContext.getContext().setProcessFlag(PROXY_PROCESS_PACK);
            String rqstStr = packDownlaodFileXML(fileName);

            /**
             * 2. 发送并且接收后通
             */
            String recvMsg = sendAndRecvMsg(rqstStr);
            /**
             * 3. 解析后通
             */
            EBContext.getContext().setProcessFlag(PROXY_PROCESS_PARSE);
            return parseDownlaodFileXML(recvMsg);

        } catch (Exception e) {
            // Wraps every failure, including those already raised while parsing, as a service
            // exception.
            throw EBExceiptionUtil.serviceException(e);
        } finally {
            //还原编码格式
            EBContext.getContext().setCharsetName(loginCharSetName);
        }
    }

    /**
     * 生成对账单 文件/电子回单 文件请求XML
     */
    private String packDownlaodFileXML(String fileName) {
        Element simulator = JDomUtils.createRoot("simulator");
        // The subclass's getDownloadFile value becomes the header's bizType.
        Element head = createHead(getDownloadFile());
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "fileName", fileName);
        // Serialised with the context charset, which doBiz has just set to the subclass's charset.
        return JDomUtils.root2String(simulator, EBContext.getContext().getCharsetName());
    }

    /**
     * 解析文件下载响应报文，返回文件内容
     *
     * @param rspStr
     *            响应报文
     */
    public String parseDownlaodFileXML(String rspStr) {
        // Decodes the reply with the same business charset used for the request.
        Element root = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());

        BankResponse rsp = parseHeader(root);
        // Header check: the rspcode must be exactly "BIZ_SUCCESS", with case significant, or the
        // call fails with the bank's code and message.
        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常，%1$s %2$s。", "AbstractProxyDownloadImpl_4", "ebg-receipt-business", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "body");

        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");

        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        // Second, body-level check: the status code is required and trimmed.
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", ResManager.loadKDString("业务状态码", "AbstractProxyDownloadImpl_2", "ebg-receipt-business", new Object[0]));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");

        // The body status accepts "BIZ_SUCCESS" or "SUCCESS" in any letter case; any other code
        // throws with the code and message.
        if ("BIZ_SUCCESS".equalsIgnoreCase(ReturnCode) || "SUCCESS".equalsIgnoreCase(ReturnCode)) {

        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载失败，%1$s %2$s。", "AbstractProxyDownloadImpl_5", "ebg-receipt-business", new Object[0]), ReturnCode, ReturnMsg));
        }

        // Returns the trimmed fileContent text of rspPara; the caller receives it as it stands.
        return JDomUtils.getChildTextTrim(rspPara, "fileContent");
    }

    /**
     * 发送并且接收任务报文
     * 
     * @param rqstStr
     *            请求报文
     */
    private String sendAndRecvMsg(String rqstStr) {
        try {
            /**
             * 获取连接
             */
            EBContext.getContext().setProcessFlag(PROXY_PROCESS_CONNECTION);
            ConnectionFactory factory = getConnectionFactory();
            // Connects through the front proxy given by the connection factory, not straight to
            // the bank.
            IConnection conn = getFrontProxyConnection(factory);
            openConnection(conn);

            /**
             * 发送给银行
             */
            EBContext.getContext().setProcessFlag(PROXY_PROCESS_CONNECTED);

            // The request is written and its output stream closed before the input stream is
            // opened to read the whole response.
            try (OutputStream os = getOutputStream(conn)) {
                send(os, rqstStr);
                closeOutputStreamQuietly(os);
                /**
                 * 获取银行后通
                 */
                try (InputStream is = getInputStream(conn)) {
                    String rspStr = recv(is);
                    closeInputStreamQuietly(is);
                    return rspStr;
                }
            }
        } catch (Exception e) {
            // Connection, send and receive failures all leave as service exceptions, which doBiz
            // wraps again.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

}
