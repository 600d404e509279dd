package kd.ebg.receipt.banks.bosh.dc.service.api.login;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Element;

/**
 * Packs the logon message (CebankUserLogon1_1Op). The message names no user: it is signed with the
 * enterprise certificate before it is sent, and the bank takes the user from that signature.
 */
public class LoginAndOutPacker {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOutPacker.class);

    /**
     * BOSEBankData/opReq{serialNo, reqTime} in GBK on one line, e.g. serialNo "240501101010000001"
     * and reqTime "20240501101010". One line, because the signing request states the byte length
     * of this text and writes it without layout.
     *
     * @param sequence 18位请求流水号
     */
    public static String packLoginMsg(String sequence) {
        // <BOSEBankData>
        Element root = JDomExtUtils.createRoot("BOSEBankData");
        // <opReq>
        Element opReq = JDomExtUtils.addChild(root, "opReq");
        JDomExtUtils.addChild(opReq, "serialNo", sequence);// 请求流水号
        JDomExtUtils.addChild(opReq, "reqTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));// 请求时间
        String loginMsg = JDomUtils.root2StringNoIndentLineNoSeparator(root, "GBK");
        logger.info("登录请求报文：{}", loginMsg);
        return loginMsg;
    }
}
