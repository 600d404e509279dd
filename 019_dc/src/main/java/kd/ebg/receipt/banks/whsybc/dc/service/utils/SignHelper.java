/*
 * Obtains a signature for a request body from the signing service and extracts it from the reply.
 * sign sends the text through ConnectionUtil on a sign connection. getSignData then cuts out the
 * text between the first pair of signed_data tags. A charset failure, a connection failure, or a
 * missing or empty tag each becomes a service exception.
 */
package kd.ebg.receipt.banks.whsybc.dc.service.utils;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;

/**
 * 通过前置机签名服务（登录参数 signPort / signProtocol）签名，只取应答中 &lt;signed_data&gt; 节点的内容。
 */
public class SignHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignHelper.class);

    public static String sign(String databody) {
        logger.info("签名原始内容[{}]", databody);
        String signResponse = doSign(databody, EBContext.getContext().getCharsetName());
        return getSignData(signResponse);
    }

    private static String doSign(String databody, String charsetName) {
        ConnectionFactory cf = ConnectionFactory.getInstanceAutoInit();
        int contentLen;
        try {
            // Content-Length counts bytes in the context charset, the same charset ConnectionUtil
            // uses to send the body, so the two agree.
            contentLen = databody.getBytes(charsetName).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("获取签名报文字节长度异常。", "SignHelper_0", "ebg-receipt-banks-whsybc-dc", new Object[0]), e);
        }
        // 请求头要在创建连接之前设置到工厂上
        cf.setHttpHeader("Content-Length", Integer.toString(contentLen));
        cf.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
        IConnection conn = cf.createSignConnection();
        try {
            // Any send or read failure is wrapped with its cause kept.
            return ConnectionUtil.sendAndGetReceive(conn, databody);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("从前置机获取签名失败。", "SignHelper_1", "ebg-receipt-banks-whsybc-dc", new Object[0]), e);
        }
    }

    private static String getSignData(String sign) {
        try {
            Preconditions.checkArgument(!StringUtils.isBlank(sign), ResManager.loadKDString("签名失败，签名内容为空。",
                    "SignHelper_2", "ebg-receipt-banks-whsybc-dc", new Object[0]));
            // Uses the first occurrence of each tag, and a closing tag placed before the opening
            // tag fails the next check.
            int insignedNode = sign.indexOf("<signed_data>");
            int outsignedNode = sign.indexOf("</signed_data>");
            Preconditions.checkArgument(insignedNode >= 0 && outsignedNode > insignedNode,
                    ResManager.loadKDString("签名失败，签名返回报文<signed_data>节点不存在或不完整。", "SignHelper_3", "ebg-receipt-banks-whsybc-dc", new Object[0]));
            // For example, <r><signed_data>ABC</signed_data></r> yields ABC, and any whitespace
            // around the content is kept.
            String temp = sign.substring(insignedNode + "<signed_data>".length(), outsignedNode);
            Preconditions.checkArgument(!StringUtils.isBlank(temp),
                    ResManager.loadKDString("签名失败，<signed_data>节点内容为空。", "SignHelper_4", "ebg-receipt-banks-whsybc-dc", new Object[0]));
            return temp;
        } catch (Exception e) {
            // The IllegalArgumentException from Preconditions is rewrapped with its resource
            // message.
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }
}
