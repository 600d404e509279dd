package kd.ebg.receipt.banks.czccb.dc;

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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.CzccbDcFileParser;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.api.DetailImpl;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.api.ReceiptQueryImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import stubs.bank.Bank010StandIn;

class CzccbDcTest {

    /**
     * The account with two receipts on D1; account 6010100000000002 is expected to have none.
     */
    static final String ACC_A = "6010100000000001";
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        File data = sampleData(dir, new Bank010StandIn());
        // null: no extra account unknown to the bank is added to the store.
        sampleStore(dir, 10, null);
        // a third account with 21 transactions: one full page of 20 and one of 1
        File bank = new File(data, "banks/010");
        // The leading newline keeps the new account off the end of the file's last line.
        Files.write(new File(bank, "accounts.txt").toPath(), "\n6010100000000003\n".getBytes(), StandardOpenOption.APPEND);
        StringBuilder rows = new StringBuilder("\n");
        for (int i = 1; i <= 21; i++) {
            // Each row holds the account, day D1S, sequence number i, transfer serial CZPi, flag D
            // and amount 1.00, then the remaining columns; 21 rows against RequestPacker.PAGE_SIZE
            // 20 give one full page and one page of one.
            rows.append("6010100000000003|").append(D1S).append('|').append(i).append("|CZP").append(i).append("|D|1.00|6222|P|czccb_1.pdf\n");
        }
        Files.write(new File(bank, "transactions.txt").toPath(), rows.toString().getBytes(), StandardOpenOption.APPEND);
    }

    @Test
    void receiptRunSavesTheReceiptsAndRecordsTheEmptyAccountsError() throws Exception {
        // Runs rounds, with 5 as the bound given to runUntil, until ACC_A's task is finished.
        runUntil("CZCCB_DC", 5, n -> finished("CZCCB_DC", ACC_A));
        // Names follow packFileName: account, date, transfer serial, amount, D/C flag and sequence
        // number, one file per transaction.
        assertEquals("[" + ACC_A + "_" + D1S + "_CZ" + D1S + "0001_2500.00_D_1.pdf, " + ACC_A + "_" + D1S + "_CZ" + D1S + "0002_860.25_C_2.pdf]",
                assertFinished("CZCCB_DC", ACC_A, 2).toString());
        // Account 6010100000000002 yields an empty receipt list, and its task records that as its
        // error.
        assertContains(tasks("CZCCB_DC").get("6010100000000002").getExpmsg(), "本次任务获取的回单文件列表为空");
    }

    @Test
    void listPagesUntilAShortPageAndBankCodesAreThrown() {
        bankContext("CZCCB_DC");
        // Page 1 brings 20 rows, a full page, so paging goes on; page 2 brings 1 row, fewer than
        // 20, which ends it: 20 + 1 = 21.
        assertEquals(21, DetailImpl.queryReceiptList("6010100000000003", D1).size());
        assertTrue(assertThrows(RuntimeException.class, () -> DetailImpl.queryReceiptList("6010100000009999", D1))
                .getMessage().contains("E10001"));
    }

    @Test
    void repeatedNamesAreNumberedAndNamesTakenApart() {
        BankReceiptFetchListImpl fetch = new BankReceiptFetchListImpl();
        Map<String, Integer> counts = new HashMap<>();
        // The three calls share one counts map, so repeats of the same name are told apart; only
        // the third result is checked, and it ends in _0001.
        fetch.packFileName(ACC_A, D1S, "F1", "9.90", "C", "3", counts);
        fetch.packFileName(ACC_A, D1S, "F1", "9.90", "C", "3", counts);
        String third = fetch.packFileName(ACC_A, D1S, "F1", "9.90", "C", "3", counts);
        assertEquals(ACC_A + "_" + D1S + "_F1_9.90_C_3_0001.pdf", third);
        CzccbDcFileParser parser = new CzccbDcFileParser();
        // The parser splits the name on its separator and reads fields 0 to 4; the _0001 suffix
        // lies past them and is ignored, and D1S is read back as the date D1.
        parser.setFileName(third);
        assertEquals(ACC_A + "|" + D1 + "|F1|9.90|C", parser.getAccNo() + "|" + parser.getDate() + "|" + parser.getReceiptNo()
                + "|" + parser.getAmount() + "|" + parser.getCdFlag());
    }

    @Test
    void receiptQueryUsesTheConfiguredTradeCode() {
        bankContext("CZCCB_DC");
        ((ParameterImpl) EBContext.getContext().getParameter()).setBankParameter("czccb_dc_receipt_code", "CBE030106");
        // The transfer serial number is handed over as a running parameter before pack is called.
        RequestContextUtils.setRunningParam("transferFlowNo", "CZ" + D1S + "0001");
        String request = new ReceiptQueryImpl().pack(BankReceiptRequest.builder().accNo(ACC_A).transDate(D1).build());
        // The header's TransCode carries the configured CBE030106.
        assertTrue(request.contains("<TransCode>CBE030106</TransCode>"), request);
    }
}
