/*
 * Takes the logon session id as the first 40 characters of the logon reply. It rejects a reply
 * that is empty, shorter than 40 characters or starts with '<'.
 */
package kd.ebg.receipt.banks.bosh.dc.service.api.login;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class LoginAndOutParser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOutParser.class);

    /**
     * 获取登录session id, 取响应报文前40位
     */
    public static String parseLogonSessionID(String msgs) {
        // 不记录响应中的 session id
        logger.info("登录返回报文{}", msgs == null || msgs.length() < 40 ? msgs : msgs.substring(40));
        // A leading '<' marks an XML body with no session prefix, which is also rejected.
        if (StringUtils.isEmpty(msgs) || msgs.length() < 40 || msgs.startsWith("<")) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取登录交易 dst_sessionId失败，请检查响应报文。",
                    "LoginAndOutParser_0", "ebg-receipt-banks-bosh-dc"));
        }
        String session = msgs.substring(0, 40);
        return session;
    }
}
