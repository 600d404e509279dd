/*
 * Submits one account and one trade date for a batch of historical receipts and returns the batch
 * number used to page through the files. pack builds ELECTRONICRECEIPTTRNRQ on the signed FOX head
 * from CibDcPacker. parse reads the GBK reply and either returns a batch number or throws
 * ReceiptException carrying the bank's code and message.
 */
package kd.ebg.receipt.banks.cib.dc.services.receipt.api;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.cib.dc.services.receipt.util.CibDcPacker;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom2.Element;

/**
 * 历史回单批次号提交（非当日）：ELECTRONICRECEIPTTRNRQ{TRNUID, RQBODY{RECEIPT_TYPE, ACCTID, STARTDATE,
 * ENDDATE}}，起止日期都是交易日期（yyyy-MM-dd）。应答 ELECTRONICRECEIPTTRNRS/STATUS/CODE 为 "0" 时返回
 * RSBODY/CLT_REF_NO；批次已提交过时 MESSAGE 以 IS_EXIST_BATCH_NO 标记开头，标记后的内容即批次号。
 */
public class SubmitBankReceiptBatchNoApiImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    public String pack(BankReceiptRequest request) {
        // The same date fills both ends, so exactly one day is asked for; e.g. 2024-05-01 goes
        // into both STARTDATE and ENDDATE.
        String transDateStr = request.getTransDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        Element fox = CibDcPacker.buildHeadMessage();
        Element sec = JDomUtils.addChild(fox, "SECURITIES_MSGSRQV1");
        Element ele = JDomUtils.addChild(sec, "ELECTRONICRECEIPTTRNRQ");
        // Every submission gets a new TRNUID from Sequence.
        JDomUtils.addChild(ele, "TRNUID", Sequence.genSequence());
        Element rqb = JDomUtils.addChild(ele, "RQBODY");
        JDomUtils.addChild(rqb, "RECEIPT_TYPE", "01");
        JDomUtils.addChild(rqb, "ACCTID", request.getAccNo());
        JDomUtils.addChild(rqb, "STARTDATE", transDateStr);
        JDomUtils.addChild(rqb, "ENDDATE", transDateStr);
        return CibDcPacker.toXml(fox);
    }

    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // Parsed with the same GBK charset the request is written in.
        Element fox = JDomExtUtils.string2Root(responseStr, CibDcPacker.CHARSET);
        Element sec = JDomExtUtils.getChildElement(fox, "SECURITIES_MSGSRSV1");
        Element ele = JDomExtUtils.getChildElement(sec, "ELECTRONICRECEIPTTRNRS");
        Element sta = JDomExtUtils.getChildElement(ele, "STATUS");
        // A reply without STATUS fails here, before any code is read.
        if (sta == null) {
            throw new ReceiptException(ResManager.loadKDString("兴业银行应答报文缺少STATUS节点。",
                    "SubmitBankReceiptBatchNoApiImpl_1", "ebg-receipt-banks-cib-dc", new Object[0]));
        }
        String code = sta.getChildTextTrim("CODE");
        // Only a trimmed CODE of exactly "0" counts as success. The batch number is then the text
        // of RSBODY/CLT_REF_NO.
        if ("0".equals(code)) {
            Element rsb = JDomExtUtils.getChildElement(ele, "RSBODY");
            return BankReceiptResponseEB.success(JDomExtUtils.getChildText(rsb, "CLT_REF_NO"));
        }
        // MESSAGE is read untrimmed, so the mark has to stand at its very start.
        String message = sta.getChildText("MESSAGE");
        // 批次号已存在时，取标记之后的内容作为批次号
        String mark = PropertiesConstantsUtils.getValue("IS_EXIST_BATCH_NO");
        // The mark is cut off and the rest is returned as it is; a MESSAGE made of the mark
        // followed by B001 gives B001.
        if (message != null && message.startsWith(mark)) {
            return BankReceiptResponseEB.success(message.substring(mark.length()));
        }
        // Any other code, or a message without the mark, fails with both code and message in the
        // text, even when the message is null.
        throw new ReceiptException(String.format(ResManager.loadKDString("调用ELECTRONICRECEIPTTRNRQ接口获取到银行错误报文，银行返回码[%1$s]:%2$s。",
                "SubmitBankReceiptBatchNoApiImpl_0", "ebg-receipt-banks-cib-dc", new Object[0]), code, message));
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "ELECTRONICRECEIPTTRNRQ";
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The same FOX content type as the page query.
        factory.setHttpHeader("Content-Type", "application/x-fox");
    }
}
