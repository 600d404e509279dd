package kd.ebg.receipt.banks.zzb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

/**
 * Reads receipt file names built by BankReceiptFetchListImpl: accNo_yyyyMMdd_JnlNo_Amount.pdf.
 * Index 0 is the account, 1 the date, 2 the bank's journal number (the receipt number), 3 the
 * amount.
 */
public class ZzbDcFileParser extends AbstractFileParser {

    public static final String VERSION_ID = "ZZB_DC";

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
        return "_";
    }

    @Override
    public String getBankVersion() {
        return VERSION_ID;
    }
}
