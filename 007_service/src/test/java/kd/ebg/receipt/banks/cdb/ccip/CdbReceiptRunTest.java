package kd.ebg.receipt.banks.cdb.ccip;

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

import stubs.bank.Bank007StandIn;

/**
 * The receipt run against the CDB stand-in (ports 18070/18071) on the laid-out sample data, the store holding the
 * sample tenant's CDB_CCIP rows and an account the bank does not know: sign-in, the receipt list (two a page),
 * file requests and downloads through the front machine, match and upload; the bank's refusal of the unknown
 * account is the task's error.
 */
class CdbReceiptRunTest {

    static final String ACC_A = "9100070000000001";

    @Test
    void runFetchesDownloadsAndMatchesYesterdaysReceipts(@TempDir Path dir) throws Exception {
        sampleData(dir, new Bank007StandIn());
        sampleStore(dir, 7, "9100070000000009");
        runUntil("CDB_CCIP", 5, n -> finished("CDB_CCIP", ACC_A));
        String prefix = ACC_A + "_" + D1S + "_V" + D1S;
        assertEquals("[" + prefix + "01.pdf, " + prefix + "02.pdf, " + prefix + "03.pdf]", assertFinished("CDB_CCIP", ACC_A, 3).toString());
        assertContains(tasks("CDB_CCIP").get("9100070000000009").getExpmsg(), "E20001");
    }
}
