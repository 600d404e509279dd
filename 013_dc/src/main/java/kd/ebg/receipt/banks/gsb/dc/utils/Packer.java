/*
 * Prepares a GSB_DC bank call. buildHead returns a Message root with a filled Head and an empty
 * Body for the caller to complete, and configFactory points a connection factory at the endpoint
 * for the transaction code. The password in the URI comes from the current request's bank login
 * parameters.
 */
package kd.ebg.receipt.banks.gsb.dc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 甘肃银行直联报文：Message{Head{TrsCode, ERPJnlNo, ERPTrsTimestamp}, Body}，以 HTTP POST 发到
 * /eweb/&lt;交易码&gt;.do?userPassword=&lt;通讯密码&gt;&amp;SIGDATA=0。
 */
public class Packer {

    /**
     * Second-precision local timestamp; DateTimeFormatter is immutable, so one shared instance
     * serves concurrent calls.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 返回 Message 根节点，含报文头和空的 Body；流水号为空时生成18位流水号。
     */
    public static Element buildHead(String trsCode, String jnlNo) {
        Element message = JDomUtils.createRoot("Message");
        Element head = JDomUtils.addChild(message, "Head");
        JDomUtils.addChild(head, "TrsCode", trsCode);
        JDomUtils.addChild(head, "ERPJnlNo", StringUtils.isEmpty(jnlNo) ? Sequence.gen18Sequence() : jnlNo);
        // Stamped with the local clock when the head is built.
        JDomUtils.addChild(head, "ERPTrsTimestamp", LocalDateTime.now().format(TIMESTAMP_FORMATTER));
        JDomUtils.addChild(message, "Body");
        return message;
    }

    /**
     * 交易地址带上登录参数中的通讯密码（URL 编码）。
     */
    public static void configFactory(ConnectionFactory factory, String trsCode) {
        // Read from the current request's bank login parameters; an empty or missing value leaves
        // userPassword with nothing after the equals sign.
        String password = RequestContextUtils.getBankParameterValue("userPassword");
        try {
            // URL encoding keeps characters such as & or = in the password from breaking the query
            // string. UTF-8 is always supported, so the catch only wraps the checked exception.
            password = StringUtils.isEmpty(password) ? "" : URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        factory.setUri("/eweb/" + trsCode + ".do?userPassword=" + password + "&SIGDATA=0");
    }
}
