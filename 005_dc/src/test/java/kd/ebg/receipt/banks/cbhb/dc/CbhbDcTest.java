/*
 * Runs the CBHB_DC version end to end against the bank and SFTP services that sampleData starts on
 * a shared temp folder. It then checks the single pieces on their own: the file-name layout read
 * by CbhbDcFileParser, the URL-to-name rule in BankReceiptDownloadImpl, and how bank return codes
 * come back from the query port and the file port.
 */
package kd.ebg.receipt.banks.cbhb.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.bankContext;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.banks.cbhb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.CbhbDcFileParser;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.RequestPacker;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.ResponseParser;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils.SocketUtils;
import stubs.bank.Bank005StandIn;
import stubs.sftp.SftpStandIn;

class CbhbDcTest {

    /**
     * Account that has receipts. The second account, 2000112233440002, is expected to have none.
     */
    static final String ACC_A = "2000112233440001";
    @TempDir
    static Path dir;

    /**
     * Runs once for the class. Because dir is static, every test shares the same services and
     * store.
     */
    @BeforeAll
    static void start() throws Exception {
        sampleData(dir, new Bank005StandIn(), new SftpStandIn());
        sampleStore(dir, 5, null);
    }

    @Test
    void receiptRunFetchesTheListThenTheFilesOverSftpAndRecordsTheEmptyAccountsError() throws Exception {
        // Repeats CBHB_DC runs until the task of ACC_A counts as finished.
        runUntil("CBHB_DC", 5, n -> finished("CBHB_DC", ACC_A));
        // Two files are expected. Their names follow the layout
        // account_date_HLOGN_amount_printTaskId.pdf, with amounts 1200.00 and 356.80.
        assertEquals("[" + ACC_A + "_" + D1S + "_H" + D1S + "0001_1200.00_P" + D1S + "0001.pdf, "
                + ACC_A + "_" + D1S + "_H" + D1S + "0002_356.80_P" + D1S + "0002.pdf]", assertFinished("CBHB_DC", ACC_A, 2).toString());
        // An account with no receipts ends with the "回单信息为空" message on its task, not with files.
        assertContains(tasks("CBHB_DC").get("2000112233440002").getExpmsg(), "回单信息为空");
    }

    @Test
    void fileNamesAndFileUrlsAreTakenApart() {
        CbhbDcFileParser parser = new CbhbDcFileParser();
        // Splitting on "_" gives [ACC_A, D1S, H9, 10.50, P7.pdf], so the receipt number is H9 and
        // the amount is 10.50.
        parser.setFileName(ACC_A + "_" + D1S + "_H9_10.50_P7.pdf");
        assertEquals(ACC_A + "|" + D1S + "|H9|10.50", parser.getAccNo() + "|" + parser.getDate().toString().replace("-", "")
                + "|" + parser.getReceiptNo() + "|" + parser.getAmount());
        // A name without "_" splits into fewer parts than the five the layout needs.
        parser.setFileName("old-name.pdf");
        assertTrue(parser.getFileSplitLength() < 5);
        // The query "?t=1" is cut first. Then the later of the last '/' and the last '\' is the
        // backslash, which leaves "H9.pdf".
        assertEquals("H9.pdf", BankReceiptDownloadImpl.getFrontFileName("http://bank/files/x\\H9.pdf?t=1"));
    }

    @Test
    void bankReturnCodesOtherThanSuccessAreThrown() {
        bankContext("CBHB_DC");
        // An EDSQ01 request for an account the bank does not know.
        String unknownAccount = RequestPacker.detailPack(D1S, "CBHB0001", "OP01", false, "2000999999999999");
        String reply = SocketUtils.sendRequest(unknownAccount, "127.0.0.1", Bank005StandIn.QUERY_PORT);
        // sendRequest does not judge the reply. Only detailParser throws, and its message carries
        // the bank code.
        assertTrue(assertThrows(RuntimeException.class, () -> ResponseParser.detailParser(reply, new ArrayList<>()))
                .getMessage().contains("E10001"));
        // The file port's code comes back as a value and is not thrown, because
        // sendDownloadRequest reads it through getRespondCode.
        assertEquals("E20001", SocketUtils.sendDownloadRequest("/receipt/missing.pdf", "127.0.0.1", Bank005StandIn.FILE_PORT));
    }
}
