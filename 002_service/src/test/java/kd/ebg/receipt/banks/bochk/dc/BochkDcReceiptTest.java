package kd.ebg.receipt.banks.bochk.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.bankContext;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.receipts;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.banks.bochk.dc.service.detail.DetailImpl;
import kd.ebg.receipt.banks.bochk.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank002StandIn;

/**
 * BOCHK_DC against its host-to-host stand-in (HTTPS, PGP-encrypted files) and the attachment API on the
 * laid-out sample data; the store holds the sample tenant's rows of this bank.
 */
class BochkDcReceiptTest {

    /**
     * From the assertions: A has three receipts, B has no activity, and UNKNOWN exists only in the
     * store, so the bank rejects it.
     */
    static final String A = "012875000000010";
    static final String B = "012875000000020";
    static final String UNKNOWN = "012875000000099";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        sampleData(dir, new Bank002StandIn(), new AttachStandIn());
    }

    /** The sample tenant's common settings and rows of this bank (ids 2000-2999), plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        sampleStore(dir, 2, UNKNOWN);
        // The direct DetailImpl and download calls in later tests run with this bank as the
        // current one.
        bankContext("BOCHK_DC");
    }

    @Test
    void receiptRunDownloadsDecryptsAndMatchesAndRecordsTheBanksError() throws Exception {
        // Repeats runs with 6 as the bound until A's task is finished.
        runUntil("BOCHK_DC", 6, n -> finished("BOCHK_DC", A));
        // The references are "HK" plus the date plus a four-digit number, and the names must come
        // in that order.
        assertEquals(A + "_" + D1S + "_HK" + D1S + "0001.pdf," + A + "_" + D1S + "_HK" + D1S + "0002.pdf," + A + "_" + D1S + "_HK" + D1S + "0003.pdf",
                String.join(",", assertFinished("BOCHK_DC", A, 3)));
        for (DownloadListDetail r : receipts("BOCHK_DC", A)) {
            // the bank's file, PGP-decrypted and Base64-decoded, is what was uploaded
            int n = Integer.parseInt(r.getFileName().substring(r.getFileName().length() - 5, r.getFileName().length() - 4));
            assertArrayEquals(Files.readAllBytes(dir.resolve("data/banks/002/files/bochk_" + n + ".pdf")),
                    Files.readAllBytes(dir.resolve("data/attach").resolve(r.getUploadFileName())), r.getFileName());
        }
        // no activity (E11071): no receipts, no error; unknown account (E11001): the task's error
        assertEquals(0, receipts("BOCHK_DC", B).size());
        // The unknown account's error lands in its task's expmsg.
        assertContains(tasks("BOCHK_DC").get(UNKNOWN).getExpmsg(), "E11001");
    }

    @Test
    void activityRepliesWithTheNoActivityCodesGiveAnEmptyList() {
        DetailImpl detail = new DetailImpl();
        // The code SP0400 alone, with an unrelated description, counts as no activity.
        assertEquals(0, detail.parse(null, reply("SP0400", "X")).getDetails().size());
        // With an unknown code, the description "NO ACTIVITY FOUND FOR THE PERIOD" alone also
        // counts.
        assertEquals(0, detail.parse(null, reply("E1", "NO ACTIVITY FOUND FOR THE PERIOD")).getDetails().size());
    }

    static String reply(String code, String desc) {
        // A minimal failed reply, with a TxStatus of F and just the error code and text.
        return "<BOCHKE2B><Head><TxStatus>F</TxStatus><ErrorCode>" + code + "</ErrorCode><ErrorDesc>" + desc + "</ErrorDesc></Head></BOCHKE2B>";
    }

    @Test
    void downloadOfAnUnknownReferenceFailsWithTheBanksCode() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BankReceiptDownloadImpl().download("HK0", dir.resolve("x.pdf").toFile()));
        assertTrue(e.getMessage().contains("E12001"), e.getMessage());
    }
}
