/*
 * Builds an account-activity query for one account over a date range, then turns the bank's XML
 * reply into a list of transaction references. pack writes the query as Tx/AcctActivityREQ under a
 * root and head made by BOCHK_DC_Packer. parse reads the head status through
 * BOCHK_DC_Parser.parseHead and then each Record in the reply. getConnectionFactory points the
 * HTTP call at the configured bankUrl. pack, parse and the Content-Type header all take the
 * charset from the request context, so the request is encoded and the reply decoded the same way.
 */
package kd.ebg.receipt.banks.bochk.dc.service.detail;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.bochk.dc.service.utils.BOCHK_DC_Packer;
import kd.ebg.receipt.banks.bochk.dc.service.utils.BOCHK_DC_Parser;
import kd.ebg.receipt.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.receipt.business.detail.atomic.IDetail;
import kd.ebg.receipt.business.detail.atomic.IHisDetail;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.DetailInfo;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The business code is the same string as the request element name that pack writes.
        return "AcctActivityREQ";
    }

    @Override
    public String getBizDesc() {
        return "";
    }


    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        BankAcnt acnt = bankDetailRequest.getAcnt();

        // The root carries the standard head, with a package id that BOCHK_DC_Packer generates for
        // each request.
        Element BOCHKE2B = BOCHK_DC_Packer.createRootWithHead(BOCHK_DC_Packer.getPackageId());

        Element Tx = new Element("Tx");
        Element AcctActivityREQ = new Element("AcctActivityREQ");
        String accNo = acnt.getAccNo();
        JDomUtils.addChild(AcctActivityREQ, "AcctNo", accNo);
        // Both dates use the yyyy/MM/dd pattern: a four-digit year and a two-digit month and day,
        // separated by slashes.
        JDomUtils.addChild(AcctActivityREQ, "StartDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        JDomUtils.addChild(AcctActivityREQ, "EndDate", bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        // TransCur is sent as an empty element rather than left out.
        JDomUtils.addChild(AcctActivityREQ, "TransCur", "");
        JDomUtils.addChild(Tx, AcctActivityREQ);
        JDomUtils.addChild(BOCHKE2B, Tx);

        // This charset must match the one parse uses to read the reply and the one declared in the
        // Content-Type header.
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(BOCHKE2B, encoding);

    }

    /**
     * Returns an empty list instead of failing when the bank reports no activity, and throws a
     * service exception for any other status that is not S.
     */
    public EBBankDetailResponse parse(BankDetailRequest rqst, String responseStr) {
        List<DetailInfo> detailList = new ArrayList<>(8);

        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse bankRsp = BOCHK_DC_Parser.parseHead(root);
        // Only the TxStatus S counts as success. A missing status gives a null code, which also
        // fails this check.
        if (!"S".equals(bankRsp.getResponseCode())) {
            String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
            String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
            // The codes SP0400 and E11071, or a description beginning with NO ACTIVITY FOUND, are
            // treated as an empty result rather than an error.
            if (ErrorCode.equals("SP0400") || ErrorCode.equals("E11071") || (ErrorDesc != null && ErrorDesc.startsWith("NO ACTIVITY FOUND"))) {
                return new EBBankDetailResponse(detailList);
            } else {
                // The localized template has four positional slots, filled in turn with the status
                // code, the status message from parseHead, and the head's ErrorCode and ErrorDesc.
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("\u8fd4\u56de\u7ed3\u679c\u4e3a(%1$s,%2$s);\u9519\u8bef\u7801\uff1a%3$s,\u9519\u8bef\u8bf4\u660e\uff1a%4$s", "DetailImpl_0", "ebg-receipt-banks-bochk-dc", new Object[0]), bankRsp.getResponseCode(), bankRsp.getResponseMessage(), ErrorCode, ErrorDesc));
            }

        }
        Element AcctActivityRLY = root.getChild("Tx").getChild("AcctActivityRLY");

        Element TransRecord = AcctActivityRLY.getChild("TransRecord");
        // If TransRecord or Result is absent, an empty list is returned instead of reading
        // children of null.
        if (TransRecord == null) {
            return new EBBankDetailResponse(detailList);
        }
        Element result = TransRecord.getChild("Result");
        if (result == null) {
            return new EBBankDetailResponse(detailList);
        }
        List<Element> recordList = result.getChildren("Record");
        for (Element record : recordList) {
            String ref = record.getChildTextTrim("TransRef");
            // Records without a TransRef are skipped because the reference becomes the business
            // reference number. TransId is stored as is, even when it is null.
            if (StringUtils.isEmpty(ref)) {
                continue;
            }
            String tid = record.getChildTextTrim("TransId");
            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setBizRefNo(ref);
            detailInfo.setId(tid);
            detailList.add(detailInfo);
        }
        return new EBBankDetailResponse(detailList);

    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        // The URI is read from the bankUrl bank parameter on every call, and the header is added
        // to the factory the superclass supplies.
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }
}
