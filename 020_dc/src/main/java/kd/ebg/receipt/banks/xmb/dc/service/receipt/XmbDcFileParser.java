/*
 * Reads receipt fields from a file name split on underscores. Position 0 is the account, 1 the
 * counterparty account, 2 the date, 3 the receipt number, 4 the value getCdFlag returns and 5 the
 * amount. Splitting and getParsedString come from AbstractFileParser.
 */
package kd.ebg.receipt.banks.xmb.dc.service.receipt;

import java.time.LocalDate;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

public class XmbDcFileParser extends AbstractFileParser {

    @Override
    public String getAccNo()
    {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate()
    {
        // The date segment is handed to LocalDateUtil.parserDate, which decides the accepted text
        // format.
        return LocalDateUtil.parserDate(getParsedString(2));
    }

    /**
     * 回单号码：文件名第4段
     */

    @Override
    public String getReceiptNo()
    {
        return getParsedString(3);
    }


    @Override
    public String getOppAccNo()
    {
        return getParsedString(1);
    }

    @Override
    public String getAmount()
    {
        // Whole amounts gain two decimals, so 1500 becomes 1500.00, while 1500.5 is returned as is
        // with one decimal.
        if (getParsedString(5).contains(".")) {
            return getParsedString(5);
        }

        return getParsedString(5)+".00";
    }

    public String getCdFlag()
    {
        return getParsedString(4);
    }

    @Override
    public String getFileSplit() {
        // The underscore separator here is what splits file names into the six positions read
        // above.
        return XmbDcConstants.RECEIPTSEPERATOR;
    }

    @Override
    public String getBankVersion() {
        return XmbDcConstants.VERSION_ID;
    }
}
