package kd.ebg.receipt.banks.gzrcb.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1;
import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.bankContext;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.banks.gzrcb.dc.service.receipt.api.BankReceiptInfoQueryImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank015StandIn;
import stubs.sftp.SftpStandIn;

/**
 * GZRCB_DC against its front-end stand-in (YQ401 per transaction detail of the tenant) and the SFTP
 * stand-in holding the files, on the laid-out sample data; the store holds the sample tenant's rows of
 * this bank.
 */
class GzrcbDcReceiptTest {

    /**
     * Account the receipt run and the single query work on; the expected file names start with it.
     */
    static final String A = "6228015000000001";
    static final String B = "6228015000000002";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        sampleData(dir, new Bank015StandIn(), new SftpStandIn(), new AttachStandIn());
    }

    /** The sample tenant's common settings and rows of this bank (ids 15000-15999). */
    @BeforeEach
    void store() throws Exception {
        sampleStore(dir, 15, null);
        // Set after the store is filled so each test runs under the GZRCB_DC bank version.
        bankContext("GZRCB_DC");
    }

    @Test
    void receiptRunAsksAReceiptPerDetailAndTakesTheFilesOverSftp() throws Exception {
        // Runs the GZRCB_DC tasks, bounded by 5, until the task of account A reports finished.
        runUntil("GZRCB_DC", 5, n -> finished("GZRCB_DC", A));
        // Positional format: %1$s is the account, %2$s is D1 and %3$s is D1S, giving three names
        // in order with receipt numbers ending 01, 02 and 03 and amounts 2500.00, 730.20 and
        // 12.50.
        assertEquals(String.format("%1$s_%2$s_GY%3$s01_2500.00.pdf,%1$s_%2$s_GY%3$s02_730.20.pdf,%1$s_%2$s_GY%3$s03_12.50.pdf", A, D1, D1S),
                String.join(",", assertFinished("GZRCB_DC", A, 3)));
    }

    @Test
    void receiptQueryOfASerialNumberTheBankDoesNotKnowFailsWithTheBanksCode() {
        Map<String, Object> params = new HashMap<>();
        params.put("SERNUM", "SN0");
        params.put("userId", "GZ0015001");
        BankReceiptRequest request = BankReceiptRequest.builder().accNo(A).transDate(LocalDate.now().minusDays(1)).paramsMap(params).build();
        // doBiz is called directly, with no task run, so the bank's refusal reaches the test as a
        // thrown RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BankReceiptInfoQueryImpl().doBiz(request));
        // Passes only if the bank's code E3001 appears in the message, and the message is printed
        // when it fails.
        assertTrue(e.getMessage().contains("E3001"), e.getMessage());
    }

    @Test
    void fileNamesGiveAccountDateTellerSerialAndAmount() {
        // The parser registered for GZRCB_DC reads its fields from the file name only, so the
        // /bak/ directory does not matter.
        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo("GZRCB_DC", "/bak/" + A + "_2024-05-01_GY1_12.50.pdf");
        // Expects the name's four underscore-separated parts back in order, with the ".pdf" suffix
        // dropped from the amount "12.50".
        assertEquals(A + "|2024-05-01|GY1|12.50", String.join("|", info.getAccNo(), info.getDate().toString(), info.getReceiptNo(), info.getAmount()));
    }
}
