/*
 * Produces a signature for an outgoing bank message through one of two signing back ends, picked
 * per call by Packer.isCFCA. On the CFCA path the message is flattened to one GBK line and posted
 * over HTTP to the request's ip and signPort bank parameters, and the sign text is read from the
 * reply's body element. Otherwise the message is wrapped in a msg_head/msg_body XML request and
 * sent over the framework's sign connection, and signed_data is taken from the reply, where an
 * error_no element becomes a service exception.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.sign;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.bosh.dc.BankBusinessConfig;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.CommumicationHelper;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.Packer;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;

public class SignHelper {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignHelper.class);

    /**
     * Either branch logs the unsigned content first; which branch runs depends on the
     * bankFrontChoose parameter at call time.
     */
    public static String sign(String orgMsg) throws Exception {
        logger.info("签名原始内容:" + orgMsg);
        if (Packer.isCFCA()) {
            // Indentation and line separators are stripped so the CFCA service receives the XML as
            // a single line.
            orgMsg = JDomUtils.xml2XmlWithOutIndentLineSeparator(orgMsg, "GBK");
            String responseStr = doCFCASign(orgMsg);
            logger.info("cfca返回报文：{}", responseStr);
            Document doc = JDomUtils.str2Doc(responseStr, "GBK");
            Element root = doc.getRootElement();
            Element body = root.getChild("body");
            // A reply without a body element yields an empty string, while a body lacking a sign
            // child yields null, since getChildTextTrim returns null for an absent child.
            return body != null ? body.getChildTextTrim("sign") : "";
        } else {
            String signMsg = createSignRequest(orgMsg);
            String signRspMsg = doSign(signMsg);
            logger.info("签名返回内容:" + signRspMsg);
            // A reply without an XML declaration gets a gb2312 declaration and an opening msg tag
            // prepended, so text that starts after the msg start tag still parses as a document
            // rooted at msg.
            if (!signRspMsg.startsWith("<?xml"))
                signRspMsg = "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg>" + signRspMsg;
            String signedData = getSignedData(signRspMsg);
            logger.info("签名成功.");
            return signedData;
        }
    }

    /**
     * The header values are fixed constants, and origin_data carries the message unchanged apart
     * from the escaping handled below.
     */
    public static String createSignRequest(String orgMsg) throws Exception {
        /** building msg_head **/
        Element msg_head = new Element("msg_head");
        JDomUtils.addChild(msg_head, "msg_type", "0");
        JDomUtils.addChild(msg_head, "msg_id", "1005");
        JDomUtils.addChild(msg_head, "msg_sn", "0");
        JDomUtils.addChild(msg_head, "version", "1");

        /** building msg_body **/
        Element msg_body = new Element("msg_body");
        // The length is counted in bytes of the communication encoding, so it exceeds
        // String.length whenever the message holds multi-byte characters.
        JDomUtils.addChild(msg_body, "origin_data_len",
                "" + CommumicationHelper.getByte(orgMsg, CommumicationHelper.getEncoding4Comm()).length);
        // Wrapping in CDATA lets the serializer write the message's angle brackets literally.
        if (BankBusinessConfig.isSignHasCDATA()) {
            Element originData = JDomUtils.addChild(msg_body, "origin_data");
            originData.addContent(new CDATA(orgMsg));
        } else {
            JDomUtils.addChild(msg_body, "origin_data", orgMsg);
        }

        /*** assemble **/
        Element msg = new Element("msg");
        JDomUtils.addChild(msg, msg_head);
        JDomUtils.addChild(msg, msg_body);
        String result = "";
        // Both branches serialize identically; they differ only in the replacement that follows.
        if (BankBusinessConfig.isSignHasCDATA()) {
            result = JDomUtils.root2StringNoIndentLineNoSeparator(msg, "GBK");
        } else {
            result = JDomUtils.root2StringNoIndentLineNoSeparator(msg, "GBK");
            // Without CDATA the serializer escapes markup in text, and this turns &lt; and &gt;
            // back into brackets across the whole output, while &amp; stays escaped.
            result = result.replace("&lt;", "<").replace("&gt;", ">");
        }
        return result;
    }

    /**
     * The connection's output stream is closed by try-with-resources after the reply has been
     * read, and any Throwable, including connection failures, is rethrown as a service exception.
     */
    private static String doSign(String signMsg) {
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            IConnection conn = factory.createSignConnection();
            conn.openConnection();
            try (OutputStream outputStream = conn.getOutputStream();) {
                return CommumicationHelper.sendAndRecvMessage(conn, outputStream, signMsg);
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * Returns the raw reply text for a 200 response; every other status, I/O error or bad
     * parameter ends in a service exception.
     */
    public static String doCFCASign(String signMsg) throws EBServiceException {
        try {
            String ip = RequestContextUtils.getBankParameterValue("ip");
            String signPort = RequestContextUtils.getBankParameterValue("signPort");
            String timeOut = RequestContextUtils.getBankParameterValue("timeout");
            URL url = new URL("http://" + ip + ":" + signPort);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept-Language", "zh-cn");
            conn.setRequestProperty("Content-Type-CFCA", "CFCA_SIGN/1.0");
            conn.setRequestProperty("Sign-Type", "P7_ATTACH");
            conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setDoInput(true);
            // Connecting is capped at a fixed two seconds, regardless of the timeout parameter.
            conn.setConnectTimeout(2000);
            // The timeout parameter is read as minutes, so "3" gives 3 * 60 * 1000 = 180000 ms; a
            // non-numeric value throws NumberFormatException, which the catch below wraps.
            conn.setReadTimeout(Integer.parseInt(timeOut) * 60 * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.connect();
            String rspStr = "";
            int responseCode;
            StringBuilder builder = new StringBuilder();
            try (OutputStream outputStream = conn.getOutputStream();
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, RequestContextUtils.getCharset());) {
                outputStreamWriter.write(signMsg);
                outputStreamWriter.flush();

                responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    try (InputStream inputStream = conn.getInputStream();
                         InputStreamReader inputStreamReader = new InputStreamReader(inputStream,
                                 RequestContextUtils.getCharset());
                         BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {
                        String str = null;
                        // readLine drops line breaks, so a multi-line reply is joined with no
                        // separators.
                        while ((str = bufferedReader.readLine()) != null) {
                            builder.append(str);
                        }
                        rspStr = builder.toString();
                    }
                } else {
                    try (InputStream inputStream = conn.getErrorStream();
                         InputStreamReader inputStreamReader = new InputStreamReader(inputStream,
                                 RequestContextUtils.getCharset());
                         BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {
                        String str = null;
                        while ((str = bufferedReader.readLine()) != null) {
                            builder.append(str);
                        }
                        rspStr = builder.toString();
                    }
                    // A non-200 reply body is logged here and the call fails with a service
                    // exception.
                    logger.error("返回非200响应码,响应码{},响应报文:{}", responseCode, rspStr);
                    throw EBExceiptionUtil.serviceException("返回非200响应码:" + responseCode);
                }
            }
            return rspStr;
        } catch (Throwable t) {
            // This also catches the exception thrown for a non-200 status and passes it through
            // serviceException again.
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * Any error_no child, even an empty one, counts as failure, because getChildTextTrim returns
     * an empty string rather than null for an empty element.
     */
    private static String getSignedData(String retSignMsg) {
        Element root = JDomUtils.string2Root(retSignMsg, "GBK");
        Element msg_body = root.getChild("msg_body");
        String error_no = msg_body.getChildTextTrim("error_no");
        // When error_no is present, the failure is logged and thrown.
        if (null != error_no) {
            String msg = String
                    .format(ResManager.loadKDString("签名失败，error_no：%s。", "SignHelper_2", "ebg-receipt-banks-bosh-dc"),
                            error_no);
            logger.info(msg);
            throw EBExceiptionUtil.serviceException(msg);
        }
        // signed_data must be present; an empty element is returned as an empty string rather than
        // raising an error.
        String signed_data = msg_body.getChildTextTrim("signed_data");
        if (signed_data != null) {
            return signed_data;
        } else {
            String msg = ResManager.loadKDString("获得signed_data数据失败。", "SignHelper_1", "ebg-receipt-banks-bosh-dc");
            logger.info(msg);
            throw EBExceiptionUtil.serviceException(msg);
        }
    }

}
