/*
 * Builds the common envelope of every CIB_DC message and renders it as GBK text. buildHeadMessage
 * reads the current bank login from EBContext, loads that login's CibDcCommConfig and fills the
 * sign-on block. Each API then adds its SECURITIES_MSGSRQV1 body before calling toXml.
 * buildHeadMessage therefore depends on a bank context being set for the current call.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.util;

import java.util.Date;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.cib.dc.services.receipt.CibDcCommConfig;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom2.Element;

/**
 * 兴业银行报文：GBK 编码的 FOX{SIGNONMSGSRQV1/SONRQ{DTCLIENT, CID, USERID, USERPASS, GENUSERKEY, LANGUAGE,
 * APPID, APPVER}, SECURITIES_MSGSRQV1/&lt;交易&gt;TRNRQ{TRNUID, RQBODY}}，以 HTTP POST（application/x-fox）发送。
 */
public class CibDcPacker {

    /**
     * Also used by SubmitBankReceiptBatchNoApiImpl to parse replies.
     */
    public static final String CHARSET = "GBK";

    /**
     * The FOX root with the sign-on block of the current bank login (same layout as the intraday
     * batch submission).
     */
    public static Element buildHeadMessage() {
        // The login id chooses whose settings go into the sign-on.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CibDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(CibDcCommConfig.class, bankLoginId);

        Element cms = new Element("FOX");
        Element eb = JDomUtils.addChild(cms, "SIGNONMSGSRQV1");
        Element pub = JDomUtils.addChild(eb, "SONRQ");
        // The client time is stamped on each call in yyyy-MM-dd HH:mm:ss.
        JDomUtils.addChild(pub, "DTCLIENT", DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        JDomUtils.addChild(pub, "CID", config.getReceiptFetchListClientId());
        JDomUtils.addChild(pub, "USERID", config.getReceiptFetchListUserId());
        JDomUtils.addChild(pub, "USERPASS", config.getReceiptFetchListPwd());
        // These values are fixed for every message, and APPID always goes out empty.
        JDomUtils.addChild(pub, "GENUSERKEY", "N");
        JDomUtils.addChild(pub, "LANGUAGE", "CHS");
        JDomUtils.addChild(pub, "APPID", "");
        JDomUtils.addChild(pub, "APPVER", "1.0");
        return cms;
    }

    public static String toXml(Element fox) {
        // Renders the element tree in GBK, the charset the replies are also parsed with.
        return JDomUtils.element2StringPlain(fox, CHARSET);
    }
}
