package kd.ebg.receipt.banks.gsb.dc;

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

import stubs.bank.Bank013StandIn;
import stubs.sftp.SftpStandIn;

/**
 * The receipt run against the GSB stand-in (18130) and the SFTP stand-in on the laid-out sample data, the store
 * holding the sample tenant's GSB_DC rows (login GSB_DC-1 taking the files over SFTP) and an account the bank does
 * not know: bill list, file requests, files, match and upload; the bank's refusal of the unknown account is the
 * task's error.
 */
class GsbReceiptRunTest {

    static final String ACC_A = "6230013000000001";

    @Test
    void runFetchesDownloadsAndMatchesYesterdaysReceipts(@TempDir Path dir) throws Exception {
        sampleData(dir, new Bank013StandIn(), new SftpStandIn());
        sampleStore(dir, 13, "6230013000000009");
        runUntil("GSB_DC", 5, n -> finished("GSB_DC", ACC_A));
        String prefix = ACC_A + "_" + D1S + "_GS" + D1S + "00000";
        assertEquals("[" + prefix + "1.pdf, " + prefix + "2.pdf, " + prefix + "3.pdf]", assertFinished("GSB_DC", ACC_A, 3).toString());
        assertContains(tasks("GSB_DC").get("6230013000000009").getExpmsg(), "账号不存在");
    }
}
