package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message;

import com.google.common.base.Strings;

import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.CCBCCIPCommConfig;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom2.Element;

/**
 * 建设银行现金直联版报文：HTTP POST 到 {@link CCBCCIPRequestImpl#URI}，报文为
 * TX{REQUEST_SN, CUST_ID, USER_ID, PASSWORD, TX_CODE, LANGUAGE, TX_INFO}，编码取银行登录参数 charset。
 */
public class CCBCCIPPacker {

    /**
     * 回单索引（旧接口）：TX_INFO{ACC_NO, START_DATE, END_DATE, PAGE}。
     */
    public static final String TX_RECEIPT_INDEX = "CCIP01";
    /**
     * 回单文件信息（旧接口）：TX_INFO{ACC_NO, LIST/RECEIPT*{RECEIPT_NO}}。
     */
    public static final String TX_RECEIPT_FILE_INFO = "CCIP02";
    /**
     * 回单文件下载：TX_INFO{ACC_NO, FILE_NAME}。
     */
    public static final String TX_RECEIPT_FILE_DOWNLOAD = "CCIP03";
    /**
     * 回单索引（新接口）：TX_INFO{CST_ACCNO, ST_DT, ED_DT, PAGE}。
     */
    public static final String TX_RECEIPT_INDEX_NEW = "CCIP11";
    /**
     * 回单文件信息（新接口）：TX_INFO{CST_ID, CST_ACCNO, LIST/DETAIL*{LOG_NO, TRADE_DETAIL_ID}}。
     */
    public static final String TX_RECEIPT_FILE_INFO_NEW = "CCIP12";

    /**
     * The TX root with the head of the bank login's customer and operator and an empty TX_INFO.
     */
    public static Element createTx(String txCode, String bankLoginId) {
        CCBCCIPCommConfig config = EBConfigBuilder.getInstance().buildConfig(CCBCCIPCommConfig.class, bankLoginId);
        Element tx = JDomUtils.createRoot("TX");
        JDomUtils.addChild(tx, "REQUEST_SN", Sequence.gen16Sequence());
        JDomUtils.addChild(tx, "CUST_ID", Strings.nullToEmpty(config.getCstid()));
        JDomUtils.addChild(tx, "USER_ID", Strings.nullToEmpty(config.getUserId()));
        JDomUtils.addChild(tx, "PASSWORD", Strings.nullToEmpty(config.getUserPwd()));
        JDomUtils.addChild(tx, "TX_CODE", txCode);
        JDomUtils.addChild(tx, "LANGUAGE", "CN");
        JDomUtils.addChild(tx, "TX_INFO");
        return tx;
    }

    public static Element getTxInfo(Element tx) {
        return tx.getChild("TX_INFO");
    }

    public static String toXml(Element tx) {
        String charset = RequestContextUtils.getCharset();
        return JDomUtils.root2String(tx, EBGStringUtils.isEmpty(charset) ? "GBK" : charset);
    }
}
