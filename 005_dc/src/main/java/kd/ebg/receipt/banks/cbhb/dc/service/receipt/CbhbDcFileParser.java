package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

/**
 * Reads receipt file names built by BankReceiptFetchListImpl:
 * accNo_yyyyMMdd_HLOGN_amount_printTaskId.pdf (or .ofd). Index 0 is the account, 1 the date, 2
 * the bank's journal number HLOGN (the receipt number), 3 the amount, 4 the print task id.
 */
public class CbhbDcFileParser extends AbstractFileParser {

    public static final String VERSION_ID = "CBHB_DC";

    public static final String RECEIPTSEPERATOR = "_";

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
    public String getFileSplit() {
        return RECEIPTSEPERATOR;
    }

    @Override
    public String getBankVersion() {
        return VERSION_ID;
    }
}
