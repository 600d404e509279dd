package kd.ebg.receipt.banks.qdb.dc.service.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.qdb.dc.QdbMetaDataImpl;

import org.jdom2.Element;

/**
 * Message frame of the bank's direct-link front end: HTTP POST of GB18030 XML
 * QDBankData{head{TransCode, CifNo, ReqSeqNo, ReqDate, ReqTime}, body{...}} to {@link #URI}.
 */
public class Packer {

    public static final String URI = "/qdbdirect/B2EServlet";

    public static final String CHARSET = "GB18030";

    /**
     * The QDBankData root with a filled head and an empty body; the caller adds the body's fields
     * (root.getChild("body")).
     */
    public static Element createRoot(String transCode) {
        String cifNo = RequestContextUtils.getBankParameterValue(QdbMetaDataImpl.CifNo);
        if (StringUtils.isEmpty(cifNo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行登录参数客户号（CifNo）未配置。",
                    "Packer_0", "ebg-receipt-banks-qdb-dc"));
        }
        LocalDateTime now = LocalDateTime.now();
        Element root = JDomUtils.createRoot("QDBankData");
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "TransCode", transCode);// 交易码
        JDomUtils.addChild(head, "CifNo", cifNo.trim());// 客户号
        JDomUtils.addChild(head, "ReqSeqNo", Sequence.gen18Sequence());// 请求流水号
        JDomUtils.addChild(head, "ReqDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "ReqTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        JDomUtils.addChild(root, "body");
        return root;
    }

    public static String root2String(Element root) {
        return JDomUtils.root2String(root, CHARSET);
    }

    public static void configFactory(ConnectionFactory connectionFactory) {
        connectionFactory.setUri(URI);
        connectionFactory.setHttpHeader("Content-Type", "text/xml;charset=" + CHARSET);
    }
}
