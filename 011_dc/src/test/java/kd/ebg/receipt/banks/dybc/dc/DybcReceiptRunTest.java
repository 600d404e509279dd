package kd.ebg.receipt.banks.dybc.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static kd.ebg.receipt.business.receipt.BankRunFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.business.receipt.BankRunFixture;
import stubs.bank.Bank011StandIn;

/**
 * The receipt run against the DYBC stand-in (bank 18110, signing 18111; customer DY0001/01/OP001, account A with
 * three receipts yesterday, two a page; account B with none) and dybc-tenant.json (version DYBC_DC, login
 * DYBC_DC-1, accounts A, B and one the bank does not know): signed list pages, download URLs, files, match and
 * upload; the bank's refusal of an unknown account is the task's error.
 */
class DybcReceiptRunTest {

    static final String ACC_A = "6230011000000001";

    @Test
    void runFetchesDownloadsMatchesAndUploadsYesterdaysReceipts(@TempDir Path dir) throws Exception {
        BankRunFixture.bankData("dybc", data -> {
            Path bank = data.resolve("banks/011");
            write(bank.resolve("bank.properties"), "cstNo=DY0001\nuserId=01\nuserNo=OP001\npageSize=2\n");
            write(bank.resolve("accounts.txt"), ACC_A + "\n6230011000000002\n");
            StringBuilder receipts = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                receipts.append(ACC_A).append('|').append(D1S).append("|DY").append(D1S).append("000").append(i)
                        .append('|').append(i).append("00.00|1|DL").append(i).append("|01|T001|P1|01|r").append(i).append(".pdf\n");
                write(bank.resolve("files/r" + i + ".pdf"), "%PDF-1.4 receipt " + i);
            }
            write(bank.resolve("receipts.txt"), receipts.toString());
        }, new Bank011StandIn());
        BankRunFixture.resourceStore(dir, "/dybc-tenant.json");
        // the first run creates the tasks, the next ones fetch, download, check, match and upload
        BankRunFixture.runUntil("DYBC_DC", 5, n -> finished("DYBC_DC", ACC_A));
        String prefix = ACC_A + "_" + D1S + "_DY" + D1S + "000";
        assertEquals("[" + prefix + "1.pdf, " + prefix + "2.pdf, " + prefix + "3.pdf]",
                assertFinished(tasks("DYBC_DC").get(ACC_A), 3).toString());
        assertContains(tasks("DYBC_DC").get("6230011000000009").getExpmsg(), "E1001");
    }
}
