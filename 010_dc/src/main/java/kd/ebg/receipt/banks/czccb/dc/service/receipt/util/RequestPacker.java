package kd.ebg.receipt.banks.czccb.dc.service.receipt.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.receipt.banks.czccb.dc.CzCcbDcMetaDataImpl;

import org.jdom2.Element;

/**
 * Builds the header and body blocks of CZCCB_DC requests. The customer, user and certificate
 * values come from the bank login parameters declared in CzCcbDcMetaDataImpl.
 */
public class RequestPacker {

    /**
     * Rows asked for per page of the CBE010102 list query.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * The header block: trade code, customer, user, certificate, a new serial number and the
     * local request date and time.
     */
    public static String createHeadMessage(String transCode) {
        LocalDateTime now = LocalDateTime.now();
        Element head = new Element("head");
        addChild(head, "TransCode", transCode);
        addChild(head, "CustomerId", RequestContextUtils.getBankParameterValue(CzCcbDcMetaDataImpl.customerId));
        addChild(head, "UserId", RequestContextUtils.getBankParameterValue(CzCcbDcMetaDataImpl.user_id));
        addChild(head, "CertType", RequestContextUtils.getBankParameterValue(CzCcbDcMetaDataImpl.certType));
        addChild(head, "CertNo", RequestContextUtils.getBankParameterValue(CzCcbDcMetaDataImpl.certNo));
        addChild(head, "SerialNo", Sequence.genSequence());
        addChild(head, "TranDate", now.format(DateTimeFormatter.BASIC_ISO_DATE));
        addChild(head, "TranTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        return Packer.toXml(head);
    }

    /**
     * Body of the receipt query (CBE030108 / CBE030106) for one transfer.
     *
     * @param accNo          账号
     * @param loanFlag       借贷标识 1 借、2 贷 (D when the list gave neither D nor C)
     * @param transferFlowNo 转账流水号
     * @param seqNo          顺序号
     */
    public static String receiptPackerBody(String accNo, String loanFlag, String transferFlowNo, String seqNo) {
        Element body = new Element("body");
        addChild(body, "AccNo", accNo);
        addChild(body, "LoanFlag", loanFlag);
        addChild(body, "TransferFlowNo", transferFlowNo);
        addChild(body, "SeqNo", seqNo);
        return Packer.toXml(body);
    }

    /**
     * Body of the transaction list query (CBE010102) for one account and day, one page.
     */
    public static String detailPackerBody(String accNo, LocalDate transDate, int pageNo) {
        String date = transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        Element body = new Element("body");
        addChild(body, "AccNo", accNo);
        addChild(body, "StartDate", date);
        addChild(body, "EndDate", date);
        addChild(body, "PageNo", String.valueOf(pageNo));
        addChild(body, "PageSize", String.valueOf(PAGE_SIZE));
        return Packer.toXml(body);
    }

    private static void addChild(Element parent, String name, String value) {
        Element child = new Element(name);
        child.setText(value == null ? "" : value);
        parent.addContent(child);
    }
}
