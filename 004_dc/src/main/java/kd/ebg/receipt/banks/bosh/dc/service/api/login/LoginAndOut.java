/*
 * Logs on to the bank's session servlet and returns the session id that business requests then
 * carry. login4GetSession builds and signs a logon message, can escape it by hand when certificate
 * signing is on, and URL-encodes it. It sends the result through sendAndRecvMsg4Login. The first
 * 40 characters of the reply are the session id; the rest is parsed as an ordinary bank response,
 * and its code must be "0".
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.login;

import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ConfigurationUtil;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.receipt.banks.bosh.dc.service.api.sign.SignHelper;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.BOSH_URLEncode;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.CommumicationHelper;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.Packer;
import kd.ebg.receipt.banks.bosh.dc.service.api.utils.Parser;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

public class LoginAndOut {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOut.class);

    /**
     * 登录获取sessionID
     */
    public static String login4GetSession() throws Exception {
        String sequence = Sequence.gen18Sequence();
        String loginMsg = LoginAndOutPacker.packLoginMsg(sequence);
        String signedLoginMsg = SignHelper.sign(loginMsg);

        if (Packer.isCFCA()) { // 数字证书方式需手工编码, 配置 BOSH_URLENCODED 为 0 时不编码
            String bosh_urlencoded = ConfigurationUtil.getString("BOSH_URLENCODED");
            // Any value other than "0", including null, turns the manual escaping on, so escaping
            // is the default in certificate mode.
            if (!"0".equalsIgnoreCase(bosh_urlencoded)) {
                // Turns '+', '/' and '=' into %2B, %2F and %3D and drops CR and LF, so a wrapped
                // signed message becomes a single line.
                signedLoginMsg = signedLoginMsg.replace("+", "%2B")
                        .replace("/", "%2F")
                        .replace("=", "%3D")
                        .replace("\r", "")
                        .replace("\n", "");
            }
        }

        String reqData = BOSH_URLEncode.encode(signedLoginMsg);
        StringBuilder buffer = new StringBuilder();
        // Form-style query: opName names the logon operation and reqData carries the encoded
        // signed message.
        buffer.append("opName").append("=").append("CebankUserLogon1_1Op").append("&")
                .append("reqData").append("=").append(reqData);
        String recvMsg = sendAndRecvMsg4Login(buffer.toString());
        // The session is parsed first, so a reply shorter than 40 characters or starting with '<'
        // throws there, before the substring below.
        String session = LoginAndOutParser.parseLogonSessionID(recvMsg);
        // Drops the 40-character session id, so the response message starts at index 40. A reply
        // of exactly 40 characters leaves an empty response message here.
        recvMsg = recvMsg.substring(40);
        BankResponse rsp = Parser.parseResponse(recvMsg);
        // Any code other than "0" throws with the bank's code and message, and the session just
        // read is not returned.
        if (!"0".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("登录交易失败，银行响应:%s。",
                            "LoginAndOut_1", "ebg-receipt-banks-bosh-dc"), rsp.getResponseCode() + " "
                            + rsp.getResponseMessage()));
        }
        return session;
    }

    /**
     * Appends the query to the URI and also passes it as the message to send. The output stream is
     * closed in finally, and any Throwable is rethrown as a service exception.
     */
    private static String sendAndRecvMsg4Login(String msg) {

        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            factory.setUri("/CM/APISessionReqServlet?" + msg);
            factory.setHttpHeader("User-Agent", "MSIE");
            IConnection conn = factory.createExchangeConnection();
            conn.openConnection();
            OutputStream outputStream = conn.getOutputStream();

            try {
                return CommumicationHelper.sendAndRecvMessage(conn, outputStream, msg);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }

            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }


}
