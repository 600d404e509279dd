package kd.ebg.receipt.banks.citicb.dc;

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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import kd.ebg.receipt.banks.citicb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.CITICBDCCommConfig;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.util.ReceiptDetailUtil;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank009StandIn;

/** CITIC_DC against its front-machine stand-in and the attachment API on the laid-out sample data. */
class CiticDcReceiptTest {

    /**
     * A is the account expected to finish with receipts; B gets none in the full run and is used
     * by the paging test.
     */
    static final String A = "7311010182600000001";
    static final String B = "7311010182600000002";
    /**
     * Passed to sampleStore so it gets a task of its own, which the bank answers with DLE0101.
     */
    static final String UNKNOWN = "7311010182600000009";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        sampleData(dir, new Bank009StandIn(), new AttachStandIn());
    }

    /** The sample tenant's settings and rows of this bank (ids 9000-9999), plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        sampleStore(dir, 9, UNKNOWN);
        bankContext("CITIC_DC");
    }

    @Test
    void receiptRunDownloadsMatchesAndRecordsTheBanksError() throws Exception {
        // Runs CITIC_DC rounds, with 5 as the bound given to runUntil, until account A's task is
        // finished; the asserts below read what that run left.
        runUntil("CITIC_DC", 5, n -> finished("CITIC_DC", A));
        // one receipt came as two files: the second one is kept under the "-1-repeat" name, unmatched
        assertEquals(String.format("%1$s_%2$s_ZX%2$s000001_01.pdf,%1$s_%2$s_ZX%2$s000002_02-1-repeat.pdf,%1$s_%2$s_ZX%2$s000002_02.pdf,"
                + "%1$s_%2$s_ZX%2$s000003_01.pdf", A, D1S), String.join(",", assertFinished("CITIC_DC", A, 3)));
        assertEquals(0, receipts("CITIC_DC", B).size());
        // unknown account (DLE0101): the task's error
        assertContains(tasks("CITIC_DC").get(UNKNOWN).getExpmsg(), "DLE0101");
    }

    @Test
    void listIsAskedInPagesOfTenUntilAShortPage() throws Exception {
        LocalDate day = LocalDate.now().minusDays(3);
        StringBuilder lines = new StringBuilder();
        // Eleven rows: with ten per page the list comes back as one full page and then a page of
        // one, so all 11 are only counted if the second page was asked for.
        for (int i = 1; i <= 11; i++) {
            // %n before each row starts it on a line of its own, since the file is appended to;
            // the rows differ only in P01 to P11.
            lines.append(String.format("%n%s|%s|P%02d|01|1.00|C|622|Opp|citic_1.pdf", B, day.format(DateTimeFormatter.BASIC_ISO_DATE), i));
        }
        Files.write(dir.resolve("data/banks/009/receipts.txt"), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The fetch step is called directly with a PROCESSING request for login CITIC_DC-1,
        // outside the task run.
        BankReceiptHandleRequest request = BankReceiptHandleRequest.builder().accNo(B).bankLoginId("CITIC_DC-1")
                .bankVersionId("CITIC_DC").taskStatus(TaskStatus.PROCESSING.getId()).transDate(day).build();
        List<DownloadListDetail> list = (List<DownloadListDetail>) new BankReceiptFetchListImpl().doBiz(request).getData();
        assertEquals(11, list.size());
    }

    @Test
    void downloadOfAReceiptTheBankDoesNotHaveFailsWithTheBanksCode() {
        DownloadListDetail detail = new DownloadListDetail();
        // ZX0 is a receipt number the bank does not hold, so the download is expected to throw
        // with the bank's DLE0102 code in its message.
        detail.setFileLink(ReceiptDetailUtil.buildFileLink(A, "ZX0", "01"));
        detail.setTransDate(LocalDate.now().minusDays(1));
        CITICBDCCommConfig conf = EBConfigBuilder.getInstance().buildConfig(CITICBDCCommConfig.class, "CITIC_DC-1");
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BankReceiptDownloadImpl().download(detail, dir.toString(), null, null, conf));
        assertTrue(e.getMessage().contains("DLE0102"), e.getMessage());
    }

    @Test
    void fileNamesGiveAccountDateAndReceiptNumber() {
        // Neither the folder part nor the -1-repeat suffix changes the fields: the account,
        // 20240501 read as 2024-05-01, and ZX1 come out.
        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo("CITIC_DC", "/bak/" + A + "_20240501_ZX1_02-1-repeat.pdf");
        assertEquals(A + "|2024-05-01|ZX1", String.join("|", info.getAccNo(), info.getDate().toString(), info.getReceiptNo()));
    }
}
