/*
 * Before each test the tenant is loaded and a context for customer t1 and version TST_DC is set.
 * Afterwards the context is destroyed so it does not carry into later tests. One test builds
 * BankFtpProperties for login TST_DC-1; the other reads the receipt format.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.TestTenant;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;

class EBConfigBuilderTest {

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        TestTenant.load(dir, "common-tenant.json");
        EBContext.setContext(EBContext.builder().customID(TestTenant.TENANT).bankVersionID("TST_DC").build());
    }

    @AfterEach
    void tearDown() {
        EBContext.destroy();
    }

    @Test
    void fillsLoginConfigFromParametersDefaultsAndGlobalRows() {
        BankFtpProperties ftp = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, "TST_DC-1");

        // The IP and port come from the login's parameters in common-tenant.json.
        assertEquals("127.0.0.1", ftp.getBankFtpIP());
        assertEquals(Integer.valueOf(17022), ftp.getBankFtpPort());
        // required receipt_achieve_way not configured: the annotation default
        assertEquals("bank_login", ftp.getReceiptAchieveWay());
        // not configured and no default: empty text, and null for a non-number in an Integer field
        assertEquals("", ftp.getUserName());
        assertNull(ftp.getFrontProxyPort());
        // the tenant's global receipt row fills a key the login lacks
        assertEquals("/global", ftp.getFtpPath());
        // buildConfig also stores the login id in the current context.
        assertEquals("TST_DC-1", EBContext.getContext().getBankLoginID());
    }

    @Test
    void receiptFormatComesFromTheVersionsBusinessRowElseFile() {
        assertFalse(RequestContextUtils.isOnlySupportXml("TST_DC"));
        // RECEIPT_FORMAT is set empty before asking about a version with no business row, and that
        // version then counts as XML-only.
        RequestContextUtils.setRunningParam("RECEIPT_FORMAT", "");
        assertTrue(RequestContextUtils.isOnlySupportXml("OTHER_DC"));
    }
}
