package kd.ebg.receipt.banks.itbjfcl.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.attach.AttachStandIn;
import stubs.bank.Bank016StandIn;
import stubs.sftp.SftpStandIn;

/**
 * ITBJFCL_DC against its front-end stand-in (details in pages of two) and the SFTP stand-in holding the
 * files, on the laid-out sample data; the store holds the sample tenant's rows of this bank.
 */
class ItbjfclDcReceiptTest {

    static final String INNER = "1001600000000001";
    static final String OTHER = "1001600000000002";
    static final String UNKNOWN = "1001600000000009";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        sampleData(dir, new Bank016StandIn(), new SftpStandIn(), new AttachStandIn());
    }

    /** The sample tenant's common settings and rows of this bank (ids 16000-16999), plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        sampleStore(dir, 16, UNKNOWN);
    }

    @Test
    void receiptRunPagesThroughTheDetailsTakesTheFilesAndRecordsTheBanksError() throws Exception {
        runUntil("ITBJFCL_DC", 5, n -> finished("ITBJFCL_DC", INNER));
        // three details in two pages, asked as an inner account (the bank refuses another query type)
        assertEquals(String.format("%1$s_CP_%2$s_CP_IT%2$s0001.pdf,%1$s_CP_%2$s_CP_IT%2$s0002.pdf,%1$s_CP_%2$s_CP_IT%2$s0003.pdf", INNER, D1S),
                String.join(",", assertFinished("ITBJFCL_DC", INNER, 3)));
        // no transactions that day; unknown account (ProcessCode 1001): both end as the task's error
        assertContains(tasks("ITBJFCL_DC").get(OTHER).getExpmsg(), "没有交易流水");
        assertContains(tasks("ITBJFCL_DC").get(UNKNOWN).getExpmsg(), "1001");
    }
}
