package kd.ebg.receipt.banks.cdb.ccip;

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
import stubs.bank.Bank007StandIn;

/**
 * The receipt run against the CDB stand-in (ports 18070/18071) and cdb-tenant.json (version CDB_CCIP, login
 * CDB_CCIP-1, accounts A, B and one the bank does not know): sign-in, the paged receipt list, file requests and
 * downloads through the front machine, match and upload; the bank's refusal of an unknown account is the
 * task's error.
 */
class CdbReceiptRunTest {

    static final String ACC_A = "9100070000000001";

    /** Once per test JVM: customer CDB0070001/OP007, account A with three receipts yesterday, two a page; B with none. */
    static void standIns() throws Exception {
        BankRunFixture.bankData("cdb", data -> {
            Path bank = data.resolve("banks/007");
            write(bank.resolve("bank.properties"), "pageSize=2\n");
            write(bank.resolve("users.txt"), "CDB0070001|OP007\n");
            write(bank.resolve("accounts.txt"), ACC_A + "|CDB0070001\n9100070000000002|CDB0070001\n");
            StringBuilder receipts = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                receipts.append(ACC_A).append('|').append(D1S).append("|CD").append(D1S).append("000").append(i)
                        .append("|V").append(D1S).append('0').append(i).append(i == 1 ? "|贷|" : "|借|").append(i)
                        .append("00.00|622848000000007").append(i).append("|r").append(i).append(".pdf\n");
                write(bank.resolve("files/r" + i + ".pdf"), "%PDF-1.4 receipt " + i);
            }
            write(bank.resolve("receipts.txt"), receipts.toString());
        }, new Bank007StandIn());
    }

    @Test
    void runFetchesDownloadsMatchesAndUploadsYesterdaysReceipts(@TempDir Path dir) throws Exception {
        standIns();
        BankRunFixture.resourceStore(dir, "/cdb-tenant.json");
        // the first run creates the tasks, the next ones fetch, download, check, match and upload
        BankRunFixture.runUntil("CDB_CCIP", 5, n -> finished("CDB_CCIP", ACC_A));
        String prefix = ACC_A + "_" + D1S + "_V" + D1S;
        assertEquals("[" + prefix + "01.pdf, " + prefix + "02.pdf, " + prefix + "03.pdf]",
                assertFinished(tasks("CDB_CCIP").get(ACC_A), 3).toString());
        assertContains(tasks("CDB_CCIP").get("9100070000000009").getExpmsg(), "E20001");
    }
}
