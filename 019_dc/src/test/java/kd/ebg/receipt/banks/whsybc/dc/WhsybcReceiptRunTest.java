package kd.ebg.receipt.banks.whsybc.dc;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.bank.Bank019StandIn;

/**
 * The receipt run against the WHSYBC stand-in (bank 18190, signing 18191) on the laid-out sample data, the store holding
 * the sample tenant's WHSYBC_DC rows and an account the bank does not know: signed list pages (two a page), download URLs, files, match
 * and upload; the bank's refusal of the unknown account is the task's error.
 */
class WhsybcReceiptRunTest {

    static final String ACC_A = "6230019000000001";

    @Test
    void runFetchesDownloadsAndMatchesYesterdaysReceipts(@TempDir Path dir) throws Exception {
        sampleData(dir, new Bank019StandIn());
        sampleStore(dir, 19, "6230019000000009");
        runUntil("WHSYBC_DC", 5, n -> finished("WHSYBC_DC", ACC_A));
        String prefix = ACC_A + "_" + D1S + "_WH" + D1S + "000";
        assertEquals("[" + prefix + "1.pdf, " + prefix + "2.pdf, " + prefix + "3.pdf]", assertFinished("WHSYBC_DC", ACC_A, 3).toString());
        assertContains(tasks("WHSYBC_DC").get("6230019000000009").getExpmsg(), "E1001");
    }
}
