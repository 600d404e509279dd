package kd.ebg.receipt.banks.citicb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

/**
 * Receipt file names of version CITIC_DC as BankReceiptFetchListImpl gives them:
 * account_yyyyMMdd_receiptNo_businessType.pdf|.ofd. The extra files of one download keep the name
 * with "-index-repeat" after the business type, so account, date and receipt number read the same.
 */
public class CiticbDcFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    /**
     * Null when the name has no valid yyyyMMdd date part.
     */
    @Override
    public LocalDate getDate() {
        String date = getParsedString(1);
        if (EBGStringUtils.isEmpty(date)) {
            return null;
        }
        try {
            return LocalDateUtil.parserDate(date);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    @Override
    public String getFileSplit() {
        return BankReceiptFetchListImpl.FILE_SPLIT;
    }

    @Override
    public String getBankVersion() {
        return CiticbDcConstants.VERSION_ID;
    }
}
