/*
 * Reads receipt-file metadata for the ITBJFCL_DC bank version: parsed fields 0, 1 and 2 give the
 * account number, date and receipt number, and "_CP_" is the file split token.
 */
package kd.ebg.receipt.banks.itbjfcl.dc.receipt.service.info;

import java.time.LocalDate;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;

public class ITBJFCLDCFileParser extends AbstractFileParser {

    @Override
    public String getAccNo() {
        return getParsedString(0);
    }

    @Override
    public LocalDate getDate() {
        // Field 1 is date text, which LocalDateUtil.parserDate turns into a LocalDate.
        return LocalDateUtil.parserDate(getParsedString(1));
    }

    @Override
    public String getReceiptNo() {
        return getParsedString(2);
    }

    @Override
    public String getFileSplit() {
        return "_CP_";
    }

    @Override
    public String getBankVersion() {
        return "ITBJFCL_DC";
    }
}
