/*
 * Runs the BOC_NET receipt schedule until the account's receipt task is finished. It then checks
 * that exactly three receipt files result, named by the account, yesterday's date text D1S and a
 * BOC-prefixed serial.
 */
package kd.ebg.receipt.banks.boc.net;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The receipt run against the BOC-NET stand-in: sign-in, receipt list (b2e0500), files, match and upload. */
class BocNetReceiptRunTest {

    @Test
    void runDownloadsAndMatchesYesterdaysReceipts() throws Exception {
        BocNetTestSupport.start();
        BocNetTestSupport.tenant("AGR1", false);
        runUntil("BOC_NET", 6, n -> finished("BOC_NET", BocNetTestSupport.ACC));
        // Shared start of each expected name; the three files differ only in the trailing 1, 2 or
        // 3 before ".pdf".
        String prefix = BocNetTestSupport.ACC + "_" + D1S + "_BOC" + D1S + "00000";
        assertEquals(Arrays.asList(prefix + "1.pdf", prefix + "2.pdf", prefix + "3.pdf"), assertFinished("BOC_NET", BocNetTestSupport.ACC, 3));
    }
}
