/*
 * Builds and reads the b2e0001 login of the context's bank login. pack reads termid, custid,
 * cusopr, oprpwd and charset from BOCNETCommConfig, fills the common head with a new trnid, and
 * adds the customer time and password. parse rejects a front-end error through Parser, then
 * returns head/token only when the status code is B001 and a token is present. getConnectionURI
 * and getTimeout tell the login base class where to send the message and how long the token is
 * kept.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.message.login;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.BOCNETCommConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.BocNetUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Packer;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Parser;
import kd.ebg.receipt.business.receipt.atom.AbstractLoginImpl;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * 中行B2E签到 (b2e0001): operator and password of the bank login; the reply's head/token is the
 * token every later message sends.
 */
public class BocNetLoginImpl extends AbstractLoginImpl {

    @Override
    public String pack() {
        // The config is built for the bank login ID of the current context. The head fields and
        // the password therefore always come from the same login.
        BOCNETCommConfig config = EBConfigBuilder.getInstance().buildConfig(BOCNETCommConfig.class, EBContext.getContext().getBankLoginID());
        Element root = BocNetUtils.createRoot();
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "termid", config.getTermid());
        // Each call draws a new 16-digit trnid, so a repeated login never reuses one.
        JDomUtils.addChild(head, "trnid", Packer.getTrnid());
        JDomUtils.addChild(head, "custid", config.getCustid());
        JDomUtils.addChild(head, "cusopr", config.getCusopr());
        JDomUtils.addChild(head, "trncod", "b2e0001");
        Element trans = JDomUtils.addChild(root, "trans");
        Element trn = JDomUtils.addChild(trans, "trn-b2e0001-rq");
        Element rq = JDomUtils.addChild(trn, "b2e0001-rq");
        // The customer's local send time, in yyyyMMddHHmmss form (14 digits).
        JDomUtils.addChild(rq, "custdt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        JDomUtils.addChild(rq, "oprpwd", config.getOprpwd());
        // Serialised with the login's charset, which defaults to UTF-8.
        return JDomUtils.root2String(root, config.getCharset());
    }

    /**
     * B001 with a head/token gives the token; anything else is thrown.
     */
    @Override
    public String parse(String rspStr) {
        // The reply is decoded with IOUtils' charset rather than the config charset.
        Document document = Objects.requireNonNull(JDomUtils.str2Doc(rspStr, IOUtils.getCharsetName()));
        Element root = document.getRootElement();
        // parserB2eError has already checked that trans exists and has thrown on trn-b2eerror-rs,
        // so trans is present here.
        Parser.parserB2eError(root);
        Element status = root.getChild("trans").getChild("trn-b2e0001-rs").getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // A reply without a head gives a null token, which the check below treats like an empty
        // one.
        String token = root.getChild("head") == null ? null : root.getChild("head").getChildTextTrim("token");
        // Even a B001 code fails when no token came back, since every later message needs one.
        if (!"B001".equals(rspcod) || EBGStringUtils.isEmpty(token)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("中行B2E签到失败:%1$s-%2$s。", "BocNetLoginImpl_0", "ebg-receipt-banks-boc-net"), rspcod, rspmsg));
        }
        return token;
    }

    @Override
    public String getConnectionURI() {
        return BocNetUtils.SERVLET_URI;
    }

    /**
     * Seconds a token is kept: 14 minutes.
     */
    @Override
    public int getTimeout() {
        // 14 × 60 = 840 seconds.
        return 14 * 60;
    }
}
