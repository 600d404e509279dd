package kd.ebg.receipt.banks.zzb.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.ZzbDcFileParser;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.api.ZzbBankDetailRequestImpl;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.util.ReponsePars;
import stubs.bank.Bank021StandIn;
import stubs.proxy.FrontProxyStandIn;

class ZzbDcTest {

    /**
     * The sample account that has receipts on the sample day.
     */
    static final String ACC_A = "9010200000000001";
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        File data = sampleData(dir, new Bank021StandIn(), new FrontProxyStandIn());
        sampleStore(dir, 21, null);
        // a third account with 51 transactions: one full page of 50 and one of 1
        File bank = new File(data, "banks/021");
        // The leading newline starts the added account on its own line even if the file lacks a
        // final newline.
        Files.write(new File(bank, "accounts.txt").toPath(), "\n9010200000000003\n".getBytes(), StandardOpenOption.APPEND);
        StringBuilder rows = new StringBuilder("\n");
        for (int i = 1; i <= 51; i++) {
            // Each transaction gets its own journal number, ZP1 to ZP51, and an amount of 1.00, so
            // every row is distinct.
            rows.append("9010200000000003|").append(D1S).append("|ZP").append(i).append("|1.00|1|6222|P|fee|EDR_P.pdf|zzb_1.pdf\n");
        }
        Files.write(new File(bank, "transactions.txt").toPath(), rows.toString().getBytes(), StandardOpenOption.APPEND);
    }

    @Test
    void receiptRunFetchesTheFilesThroughTheFrontProxyAndRecordsTheEmptyAccountsError() throws Exception {
        // Receipt runs repeat, within runUntil's bound, until ACC_A's task has finished.
        runUntil("ZZB_DC", 5, n -> finished("ZZB_DC", ACC_A));
        // Names follow accNo_yyyyMMdd_JnlNo_Amount.pdf as built by the fetch list, two receipts in
        // this order.
        assertEquals("[" + ACC_A + "_" + D1S + "_ZZ" + D1S + "000001_3300.00.pdf, " + ACC_A + "_" + D1S + "_ZZ" + D1S + "000002_129.90.pdf]",
                assertFinished("ZZB_DC", ACC_A, 2).toString());
        // The second sample account yields no receipts, so its task records the empty-list message
        // instead of finishing with files.
        assertContains(tasks("ZZB_DC").get("9010200000000002").getExpmsg(), "本次任务获取的回单文件列表为空");
    }

    @Test
    void detailPagesUntilAShortPageAndBankCodesAreThrown() {
        bankContext("ZZB_DC");
        // getUri reads this parameter into every request address, so it must be set before any
        // query.
        RequestContextUtils.setRunningParam("userPassword", "zzb123456");
        // The first page holds 50 rows, which is not short, so page 2 is asked; its single row is
        // short and ends the loop, giving 50 + 1 = 51.
        assertEquals(51, ZzbBankDetailRequestImpl.queryDetailList("9010200000000003", D1).size());
        assertTrue(assertThrows(RuntimeException.class, () -> ZzbBankDetailRequestImpl.queryDetailList("9010200000009999", D1))
                .getMessage().contains("E1001"));
    }

    @Test
    void fileNamesAndReceiptRepliesAreRead() {
        ZzbDcFileParser parser = new ZzbDcFileParser();
        // The name splits on underscores into account, date, receipt number and amount, and the
        // amount is expected without the extension.
        parser.setFileName(ACC_A + "_" + D1S + "_ZZ1_3300.00.pdf");
        assertEquals(ACC_A + "|" + D1 + "|ZZ1|3300.00", parser.getAccNo() + "|" + parser.getDate() + "|" + parser.getReceiptNo()
                + "|" + parser.getAmount());
        String ok = "<Message><Head><ReturnCode>000000</ReturnCode></Head><Body><List><Map><FileName>%s</FileName></Map></List></Body></Message>";
        assertEquals("EDR_1.pdf", ReponsePars.receiptParser(String.format(ok, "EDR_1.pdf")).get("FileName"));
        assertThrows(RuntimeException.class, () -> ReponsePars.receiptParser(String.format(ok, "")));
        // A failing download code yields false rather than an exception, unlike receiptParser.
        assertFalse(ReponsePars.downloadParser("<Message><Head><ReturnCode>E2002</ReturnCode></Head></Message>"));
    }
}
