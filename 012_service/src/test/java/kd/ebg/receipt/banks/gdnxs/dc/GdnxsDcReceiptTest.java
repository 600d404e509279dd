package kd.ebg.receipt.banks.gdnxs.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.bankContext;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.receipts;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.banks.gdnxs.dc.service.BankReceiptFetchImpl;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank012StandIn;
import stubs.proxy.FrontProxyStandIn;

/**
 * GDNXS_DC against its front-end stand-in and the front-machine proxy stand-in holding the files, on the
 * laid-out sample data; the store holds the sample tenant's rows of this bank.
 */
class GdnxsDcReceiptTest {

    /**
     * Account with three receipts yesterday in the sample data.
     */
    static final String A = "6229012000000001";
    /**
     * Account with no receipts in the main run; the paging test adds rows for it.
     */
    static final String B = "6229012000000002";
    static final String UNKNOWN = "6229012000000009";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        sampleData(dir, new Bank012StandIn(), new FrontProxyStandIn(), new AttachStandIn());
    }

    /** The sample tenant's common settings and rows of this bank (ids 12000-12999), plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        // Rewritten before each test, with the unknown account added to the store.
        sampleStore(dir, 12, UNKNOWN);
        bankContext("GDNXS_DC");
    }

    @Test
    void receiptRunFetchesTheFilesOverTheProxyAndRecordsTheBanksError() throws Exception {
        // Runs the task loop up to 5 times, stopping once account A is finished.
        runUntil("GDNXS_DC", 5, n -> finished("GDNXS_DC", A));
        // Names follow account_opposite account_date_amount_flow number_.pdf; for example, the
        // first receipt is A, 6222700000001111, D1S, 3200.00 and NX plus D1S plus 000001.
        assertEquals(String.format("%1$s_6222700000001111_%2$s_3200.00_NX%2$s000001_.pdf,%1$s_6222700000002222_%2$s_860.45_NX%2$s000002_.pdf,"
                + "%1$s_6222700000003333_%2$s_15.00_NX%2$s000003_.pdf", A, D1S), String.join(",", assertFinished("GDNXS_DC", A, 3)));
        // The second account finishes with no receipts.
        assertEquals(0, receipts("GDNXS_DC", B).size());
        // unknown account (E20001): the detail query's failure is the task's error
        assertContains(tasks("GDNXS_DC").get(UNKNOWN).getExpmsg(), "交易明细查询失败");
    }

    @Test
    void listSpansPagesOfTwentyAndLeavesOutReceiptsTheBankCannotGive() throws Exception {
        // Three days back, away from the dates in the sample data.
        LocalDate day = LocalDate.now().minusDays(3);
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 21; i++) {
            lines.append(String.format("%n%s|%s|J%02d|1.00|C|622|Opp|%s", B, day.format(DateTimeFormatter.BASIC_ISO_DATE), i, i == 21 ? "none.pdf" : "nx_1.pdf"));
        }
        Files.write(dir.resolve("data/banks/012/transactions.txt"), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // A PROCESSING request, so it matches BankReceiptFetchImpl directly without the task loop.
        BankReceiptHandleRequest request = BankReceiptHandleRequest.builder().accNo(B).bankLoginId("GDNXS_DC-1").bankVersionId("GDNXS_DC")
                .taskId(1L).taskStatus(TaskStatus.PROCESSING.getId()).transDate(day).build();
        List<DownloadListDetail> list = (List<DownloadListDetail>) new BankReceiptFetchImpl().doBiz(request).getData();
        // All 21 rows are read, which crosses a page of twenty, but the one pointing to none.pdf
        // is left out, so 20 remain.
        assertEquals(20, list.size());
        // The twentieth entry's link is built from the account, the J20 flow number and the day in
        // yyyy-MM-dd form.
        assertEquals(B + "_J20_" + day + ".pdf", list.get(19).getFileLink());
    }
}
