/*
 * Obtains a signature for a text from the sign server over a connection from ConnectionFactory,
 * then extracts it from the reply. sign passes the text to doSign, which sets the Content-Length
 * and Content-Type headers and sends it. getSignData then cuts out the content between the first
 * signed_data tags. Any failure along the way surfaces as a service exception with a localized
 * message.
 */
package kd.ebg.receipt.banks.dybc.dc.service.utils;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;

public class SignHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignHelper.class);

    public static String sign(String databody) {

        EBContext context = EBContext.getContext();
        logger.info("签名原始内容[{}]" + databody);

        // The charset comes from the current EBContext, and doSign uses that same charset to size
        // the Content-Length header.
        String encodedsignedData = doSign(databody, context.getCharsetName());

        encodedsignedData = getSignData(encodedsignedData);
        return encodedsignedData;
    }

    private static String doSign(String databody, String charsetName) {
        ConnectionFactory cf = ConnectionFactory.getInstanceAutoInit();
        int contentLen = 0;
        try {
            // Content-Length is the byte count in that charset, not the character count.
            contentLen = databody.getBytes(charsetName).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("获取签名报文字节长度异常。", "SignHelper_0", "ebg-receipt-banks-dybc-dc", new Object[0]),
                    e);
        }
        cf.setHttpHeader("Content-Length", Integer.toString(contentLen));
        cf.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
        // The headers are set on the factory before createSignConnection is called.
        IConnection conn = cf.createSignConnection();
        String result;
        try {
            result = ConnectionUtil.sendAndGetReceive(conn, databody);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("从前置机获取签名失败。", "SignHelper_1", "ebg-receipt-banks-dybc-dc", new Object[0]),
                    e);
        }
        return result;
    }

    private static String getSignData(String sign) {

        //校验签名结果
        try {

            // A blank reply fails here, before any parsing.
            Preconditions.checkArgument(!StringUtils.isBlank(sign), ResManager.loadKDString("签名失败，签名内容为空。",
                    "SignHelper_2", "ebg-receipt-banks-dybc-dc", new Object[0]));

            //从前置机返回报文中截取<signed_data>节点内容
            int insignedNode = sign.indexOf("<signed_data>");
            // indexOf finds the first opening tag and the first closing tag. For a reply
            // containing <signed_data>AB</signed_data>, the result is AB.
            int outsignedNode = sign.indexOf("</signed_data>");
            Preconditions.checkArgument(insignedNode >= 0 && outsignedNode >= 0,
                    ResManager.loadKDString("签名失败，签名返回报文<signed_data>节点不存在或不完整。", "SignHelper_3", "ebg-receipt-banks-dybc-dc", new Object[0]));

            // If the closing tag comes before the opening one, substring throws, and the catch
            // below turns that into a service exception as well.
            String temp = sign.substring(insignedNode + "<signed_data>".length(), outsignedNode);
            Preconditions.checkArgument(!StringUtils.isBlank(temp),
                    ResManager.loadKDString("签名失败，<signed_data>节点内容为空。",
                            "SignHelper_4", "ebg-receipt-banks-dybc-dc", new Object[0]));
            return temp;
        } catch (Exception e) {
            // Precondition failures and substring errors alike are rethrown as service exceptions
            // carrying the original message.
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
    }

}
