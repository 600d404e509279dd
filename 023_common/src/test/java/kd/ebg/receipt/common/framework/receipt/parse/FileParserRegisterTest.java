package kd.ebg.receipt.common.framework.receipt.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.parse.impl.AbstractFileParser;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * The parser below is registered in this module's test META-INF/services, as a bank module
 * registers its own.
 */
class FileParserRegisterTest {

    @Test
    void parserOfTheVersionSplitsTheFileName() {
        FileParserRegister register = SpringContextUtil.getBean(FileParserRegister.class);

        IFileInfo info = register.getFileInfo("tst_dc", "/bak/6001_20240501_S1_10.00.pdf");
        assertEquals("6001", info.getAccNo());
        assertEquals(LocalDate.of(2024, 5, 1), info.getDate());
        assertEquals("S1", info.getReceiptNo());
        assertEquals("10.00", info.getAmount());
        assertEquals(4, ((AbstractFileParser) info).getFileSplitLength());

        // fewer parts than the parser reads: empty text, not an error
        IFileInfo shortName = register.getFileInfo("TST_DC", "6001_20240501.pdf");
        assertEquals("", shortName.getReceiptNo());
        assertNull(register.getFileInfo("OTHER_DC", "6001_20240501_S1.pdf"));
    }

    public static class TstFileParser extends AbstractFileParser {
        public String getAccNo() {
            return getParsedString(0);
        }

        public LocalDate getDate() {
            return LocalDate.parse(getParsedString(1), DateTimeFormatter.BASIC_ISO_DATE);
        }

        public String getReceiptNo() {
            return getParsedString(2);
        }

        public String getAmount() {
            return getParsedString(3);
        }

        public String getFileSplit() {
            return "_";
        }

        public String getBankVersion() {
            return "TST_DC";
        }
    }
}
