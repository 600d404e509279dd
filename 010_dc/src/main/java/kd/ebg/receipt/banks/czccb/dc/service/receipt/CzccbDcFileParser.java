package kd.ebg.receipt.banks.czccb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.czccb.dc.constant.CzccbDcConstants;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

/**
 * Reads receipt file names built by BankReceiptFetchListImpl.packFileName:
 * accNo_yyyyMMdd_transferFlowNo_transferSum_loanFlag_seqNo[_NNNN].pdf. Index 0 is the account,
 * 1 the date, 2 the transfer serial number (the receipt number), 3 the amount, 4 the debit/credit
 * flag as the bank listed it (D or C).
 */
public class CzccbDcFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    @Override
    public String getAmount() {
        return getParsedString(3);
    }

    @Override
    public String getCdFlag() {
        return getParsedString(4);
    }

    @Override
    public String getFileSplit() {
        return CzccbDcConstants.RECEIPTSEPERATOR;
    }

    @Override
    public String getBankVersion() {
        return CzccbDcConstants.VERSION_ID;
    }
}
