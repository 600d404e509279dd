package kd.ebg.receipt.banks.whsybc.dc;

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
import stubs.bank.Bank019StandIn;

/**
 * The receipt run against the WHSYBC stand-in (bank 18190, signing 18191; customer WH0001/02/OP002, account A
 * with three receipts yesterday, two a page; account B with none) and whsybc-tenant.json (version WHSYBC_DC,
 * login WHSYBC_DC-1, accounts A, B and one the bank does not know): signed list pages, download URLs, files,
 * match and upload; the bank's refusal of an unknown account is the task's error.
 */
class WhsybcReceiptRunTest {

    static final String ACC_A = "6230019000000001";

    @Test
    void runFetchesDownloadsMatchesAndUploadsYesterdaysReceipts(@TempDir Path dir) throws Exception {
        BankRunFixture.bankData("whsybc", data -> {
            Path bank = data.resolve("banks/019");
            write(bank.resolve("bank.properties"), "cstNo=WH0001\nuserId=02\nuserNo=OP002\npageSize=2\n");
            write(bank.resolve("accounts.txt"), ACC_A + "\n6230019000000002\n");
            StringBuilder receipts = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                receipts.append(ACC_A).append('|').append(D1S).append("|WH").append(D1S).append("000").append(i)
                        .append('|').append(i).append("00.00|1|DL").append(i).append("|01|T001|P1|01|r").append(i).append(".pdf\n");
                write(bank.resolve("files/r" + i + ".pdf"), "%PDF-1.4 receipt " + i);
            }
            write(bank.resolve("receipts.txt"), receipts.toString());
        }, new Bank019StandIn());
        BankRunFixture.resourceStore(dir, "/whsybc-tenant.json");
        // the first run creates the tasks, the next ones fetch, download, check, match and upload
        BankRunFixture.runUntil("WHSYBC_DC", 5, n -> finished("WHSYBC_DC", ACC_A));
        String prefix = ACC_A + "_" + D1S + "_WH" + D1S + "000";
        assertEquals("[" + prefix + "1.pdf, " + prefix + "2.pdf, " + prefix + "3.pdf]",
                assertFinished(tasks("WHSYBC_DC").get(ACC_A), 3).toString());
        assertContains(tasks("WHSYBC_DC").get("6230019000000009").getExpmsg(), "E1001");
    }
}
