package kd.ebg.receipt.banks.gsb.dc;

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
import stubs.bank.Bank013StandIn;
import stubs.proxy.FrontProxyStandIn;

/**
 * The receipt run against the GSB stand-in (18130) and the front-machine proxy (17001) and gsb-tenant.json
 * (version GSB_DC, login GSB_DC-1 taking files from the proxy, accounts A, B and one the bank does not know):
 * bill list, file requests, files through the front-machine proxy, match and upload; the bank's refusal of an
 * unknown account is the task's error.
 */
class GsbReceiptRunTest {

    static final String ACC_A = "6230013000000001";

    /**
     * Once per test JVM: password gsb0013, account A with three bills yesterday, account B with none; the bank
     * places the files under proxy/gsb/&lt;date&gt;.
     */
    static void standIns() throws Exception {
        BankRunFixture.bankData("gsb", data -> {
            Path bank = data.resolve("banks/013");
            write(bank.resolve("bank.properties"), "userPassword=gsb0013\nfilePath=/gsb\n");
            write(bank.resolve("accounts.txt"), ACC_A + "|01\n6230013000000002|01\n");
            StringBuilder bills = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                bills.append(ACC_A).append('|').append(D1S).append("|GS").append(D1S).append("00000").append(i)
                        .append('|').append(i).append("00.00|C|62226000000").append(i).append("|Peer ").append(i)
                        .append("|r").append(i).append(".pdf\n");
                write(bank.resolve("files/r" + i + ".pdf"), "%PDF-1.4 receipt " + i);
            }
            write(bank.resolve("bills.txt"), bills.toString());
        }, new Bank013StandIn(), new FrontProxyStandIn());
    }

    @Test
    void runFetchesDownloadsMatchesAndUploadsYesterdaysReceipts(@TempDir Path dir) throws Exception {
        standIns();
        BankRunFixture.resourceStore(dir, "/gsb-tenant.json");
        // the first run creates the tasks, the next ones fetch, download, check, match and upload
        BankRunFixture.runUntil("GSB_DC", 5, n -> finished("GSB_DC", ACC_A));
        String prefix = ACC_A + "_" + D1S + "_GS" + D1S + "00000";
        assertEquals("[" + prefix + "1.pdf, " + prefix + "2.pdf, " + prefix + "3.pdf]",
                assertFinished(tasks("GSB_DC").get(ACC_A), 3).toString());
        assertContains(tasks("GSB_DC").get("6230013000000009").getExpmsg(), "账号不存在");
    }
}
