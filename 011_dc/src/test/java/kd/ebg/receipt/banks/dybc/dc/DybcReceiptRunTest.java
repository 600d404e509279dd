package kd.ebg.receipt.banks.dybc.dc;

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

import stubs.bank.Bank011StandIn;

/**
 * The receipt run against the DYBC stand-in (bank 18110, signing 18111) on the laid-out sample data, the store holding
 * the sample tenant's DYBC_DC rows and an account the bank does not know: signed list pages (two a page), download URLs, files, match
 * and upload; the bank's refusal of the unknown account is the task's error.
 */
class DybcReceiptRunTest {

    static final String ACC_A = "6230011000000001";

    @Test
    void runFetchesDownloadsAndMatchesYesterdaysReceipts(@TempDir Path dir) throws Exception {
        sampleData(dir, new Bank011StandIn());
        sampleStore(dir, 11, "6230011000000009");
        runUntil("DYBC_DC", 5, n -> finished("DYBC_DC", ACC_A));
        String prefix = ACC_A + "_" + D1S + "_DY" + D1S + "000";
        assertEquals("[" + prefix + "1.pdf, " + prefix + "2.pdf, " + prefix + "3.pdf]", assertFinished("DYBC_DC", ACC_A, 3).toString());
        assertContains(tasks("DYBC_DC").get("6230011000000009").getExpmsg(), "E1001");
    }
}
