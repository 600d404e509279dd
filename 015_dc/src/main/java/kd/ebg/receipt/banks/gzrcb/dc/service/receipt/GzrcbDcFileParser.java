package kd.ebg.receipt.banks.gzrcb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.gzrcb.dc.constants.GzrcbDcConstants;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

/**
 * Receipt file names of version GZRCB_DC as BankReceiptFetchListImpl gives them:
 * account_yyyy-MM-dd_GUIYLS_DAYIJE.pdf (teller serial number, then amount). The receipt number is
 * the teller serial number, which the tenant's transaction detail carries in its receipt number.
 */
public class GzrcbDcFileParser extends AbstractFileParser {

    public static final String FILE_SPLIT = "_";

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    /**
     * Null when the name has no valid date part.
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
    public String getAmount() {
        return getParsedString(3);
    }

    @Override
    public String getFileSplit() {
        return FILE_SPLIT;
    }

    @Override
    public String getBankVersion() {
        return GzrcbDcConstants.VERSION_ID;
    }
}
