/*
 * Submits the same-day electronic receipt request for one account and returns the bank's batch
 * reference number. pack builds a GBK XML FOX message. It starts with a sign-on header that
 * carries the client id, user id and password from the CibDcCommConfig of the current bank login.
 * A DAYELECTRONICRECEIPTTRNRQ body follows, with receipt type 01, the account and the date. parse
 * reads CLT_REF_NO when the return code is 0, recovers the number from an "already exists"
 * message, and throws otherwise. Requests carry the application/x-fox content type.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.api;

import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.cib.dc.services.receipt.CibDcCommConfig;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * @Description 该类用于当日回单批次号的提交
 */
public class TodaySubmitBankReceiptBatchNoApiImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TodaySubmitBankReceiptBatchNoApiImpl.class);

    public String pack(BankReceiptRequest request) {
        String accNo = request.getAccNo();
        // The transaction date is sent to the bank as year-month-day in the yyyy-MM-dd pattern.
        String transDateStr = request.getTransDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        return buildReceiptReq(accNo, transDateStr);
    }

    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // Reads FOX/SECURITIES_MSGSRSV1/DAYELECTRONICRECEIPTTRNRS/STATUS/CODE; code "0" returns
        // RSBODY/CLT_REF_NO as the batch number.
        Element fox = parseRoot(responseStr);
        Element sec = JDomExtUtils.getChildElement(fox, "SECURITIES_MSGSRSV1");
        Element ele = JDomExtUtils.getChildElement(sec, "DAYELECTRONICRECEIPTTRNRS");
        Element sta = JDomExtUtils.getChildElement(ele, "STATUS");
        String code = JDomExtUtils.getChildElement(sta, "CODE").getTextTrim();
        if ("0".equals(code)) {
            Element rsb = JDomExtUtils.getChildElement(ele, "RSBODY");
            Element clt = JDomExtUtils.getChildElement(rsb, "CLT_REF_NO");
            return BankReceiptResponseEB.success(clt.getTextTrim());
        }
        Element mes = JDomExtUtils.getChildElement(sta, "MESSAGE");
        String message = mes.getText();
        // 批次号已存在时，取标记之后的内容作为批次号
        String mark = PropertiesConstantsUtils.getValue("IS_EXIST_BATCH_NO");
        if (message != null && message.startsWith(mark)) {
            message = message.substring(mark.length());
            return BankReceiptResponseEB.success(message);
        }
        // Any other reply fails with the bank's code and message.
        throw new ReceiptException(String.format(ResManager.loadKDString("调用OPC103090211001000000300接口获取到银行错误报文，银行返回码[%1$s]:%2$s。",
                "TodaySubmitBankReceiptBatchNoApiImpl_0", "ebg-receipt-banks-cib-dc", new Object[0])
                , code, message));
    }

    private Element parseRoot(String response) {
        // The bank reply is decoded as GBK, the same charset the request is encoded in.
        Document doc = JDomUtils.string2Document(response, "GBK");
        return doc.getRootElement();
    }

    private Element buildHeadMessage() {
        // Sign-on credentials come from the config of the current bank login, so each login signs
        // on with its own client id, user id and password.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CibDcCommConfig config = EBConfigBuilder.getInstance().buildConfig(CibDcCommConfig.class, bankLoginId);

        Element cms = new Element("FOX");
        Element eb = JDomUtils.addChild(cms, "SIGNONMSGSRQV1");
        Element pub = JDomUtils.addChild(eb, "SONRQ");
        // DTCLIENT carries the current local time, formatted when the message is built.
        JDomUtils.addChild(pub, "DTCLIENT", DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        JDomUtils.addChild(pub, "CID", config.getReceiptFetchListClientId());
        JDomUtils.addChild(pub, "USERID", config.getReceiptFetchListUserId());
        JDomUtils.addChild(pub, "USERPASS", config.getReceiptFetchListPwd());
        // The remaining sign-on fields are fixed values: no user key generation, Chinese language,
        // empty APPID, version 1.0.
        JDomUtils.addChild(pub, "GENUSERKEY", "N");
        JDomUtils.addChild(pub, "LANGUAGE", "CHS");
        JDomUtils.addChild(pub, "APPID", "");
        JDomUtils.addChild(pub, "APPVER", "1.0");
        return cms;
    }

    private String buildReceiptReq(String accNo, String transDate) {
        Element head = buildHeadMessage();
        Element sec = JDomUtils.addChild(head, "SECURITIES_MSGSRQV1");
        Element ele = JDomUtils.addChild(sec, "DAYELECTRONICRECEIPTTRNRQ");
        // Every request gets a fresh TRNUID from the sequence generator.
        JDomUtils.addChild(ele, "TRNUID", Sequence.genSequence());
        Element rqb = JDomUtils.addChild(ele, "RQBODY");
        // Receipt type "01" is fixed; only account and date vary per request.
        JDomUtils.addChild(rqb, "RECEIPT_TYPE", "01");
        JDomUtils.addChild(rqb, "ACCTID", accNo);
        JDomUtils.addChild(rqb, "RECEIPTDATE", transDate);

        // Serialized as GBK, which matches the charset parse expects for the reply.
        return JDomUtils.element2StringPlain(head, "GBK");
    }


    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        // This code also names the interface in parse's error message.
        return "OPC103090211001000000300";
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Sets the FOX content type on top of the base connection setup.
        factory.setHttpHeader("Content-Type", "application/x-fox");
    }
}
