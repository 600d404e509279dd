/*
 * Runs the b2e0500 receipt query for one account and day against the B2E servlet. pack builds the
 * request through ReceiptPacker, using the request's date as both start and end. parse checks for
 * a front-end rejection first, then the transaction's status. A connection-error message or any
 * code other than B001 or B002 is thrown as a ReceiptException. On B001, each record's child
 * elements become one ordered string map in the response data.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.BocNetUtils;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.Parser;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.ReceiptPacker;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * 回单查询 (b2e0500): the receipts of one account on the request's date. The data of the response
 * is one map per trn-b2e0500-rs/b2e0500-rs record (its child elements: actacn, insid, txndate,
 * amount, cdflag, toactn, toname, filename); B002 = no receipt.
 */
public class BankReceiptQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptQueryImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        // Passing the same date as both start and end limits the query to that single day.
        return new ReceiptPacker().getRequstStr(request.getAccNo(), request.getTransDate(), request.getTransDate(),
                EBContext.getContext().getBankLoginID());
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // The reply is decoded with IOUtils' charset. requireNonNull turns a reply that does not
        // parse into a NullPointerException here.
        Document document = Objects.requireNonNull(JDomUtils.str2Doc(responseStr, IOUtils.getCharsetName()));
        Element root = document.getRootElement();
        // A whole-message rejection (trn-b2eerror-rs) throws here, before the b2e0500 block is
        // looked for.
        Parser.parserB2eError(root);
        Element trn = JDomUtils.getUnNullChildElement(root.getChild("trans"), "trn-b2e0500-rs");
        Element status = JDomUtils.getUnNullChildElement(trn, "status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // A message containing the configured CONNECT_ERROR text is thrown as is, whatever rspcod
        // says.
        if (EBGStringUtils.isNotEmpty(rspmsg) && rspmsg.contains(PropertiesConstantsUtils.getValue("CONNECT_ERROR"))) {
            throw new ReceiptException(rspmsg);
        }
        List<Map<String, String>> result = new ArrayList<>(16);
        // B002 means no receipts: an empty list is returned as a success, not as an error.
        if ("B002".equals(rspcod)) {
            return BankReceiptResponseEB.success(result);
        }
        // Any code other than B001 or B002 is thrown with the bank's code and message.
        if (!"B001".equals(rspcod)) {
            throw new ReceiptException(String.format(ResManager.loadKDString("银行返回错误:%1$s-%2$s。", "BankReceiptQueryImpl_0", "ebg-receipt-banks-boc-net"), rspcod, rspmsg));
        }
        // A B001 reply with no b2e0500-rs elements gives an empty list. Within a record, a
        // repeated child name keeps its last value.
        for (Element rs : trn.getChildren("b2e0500-rs")) {
            // LinkedHashMap keeps the element order, so the stored JSON lists fields in the order
            // the bank sent them.
            Map<String, String> record = new LinkedHashMap<>(16);
            for (Element field : rs.getChildren()) {
                record.put(field.getName(), field.getTextTrim());
            }
            result.add(record);
        }
        logger.info("中行回单查询-{}-{}-回单数量：{}", request.getAccNo(), request.getTransDate(), result.size());
        return BankReceiptResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "ebdev";
    }

    @Override
    public String getBizCode() {
        return "b2e0500";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单查询", "BankReceiptQueryImpl_1", "ebg-receipt-banks-boc-net");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Both the query and the file fetch go to the same servlet: POST for transactions, GET for
        // files.
        factory.setUri(BocNetUtils.SERVLET_URI);
    }
}
