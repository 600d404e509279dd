package kd.ebg.receipt.banks.xmb.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.receipts;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.attach.AttachStandIn;
import stubs.proxy.FrontProxyStandIn;
import stubs.sftp.SftpStandIn;

/**
 * XMB_DC on the laid-out sample data: login XMB_DC-1 takes the PDF folders over the SFTP stand-in, login
 * XMB_DC-2 the day's zip over the front-machine proxy stand-in; the store holds the sample tenant's rows
 * of this bank.
 */
class XmbDcReceiptTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        sampleData(dir, new SftpStandIn(), new FrontProxyStandIn(), new AttachStandIn());
    }

    /** The sample tenant's common settings and rows of this bank (ids 20000-20999). */
    @BeforeEach
    void store() throws Exception {
        sampleStore(dir, 20, null);
    }

    /** The account's receipt file names without its account and date parts, after checking it finished with n matched. */
    static String names(String accNo, int n) {
        return assertFinished("XMB_DC", accNo, n).stream().map(r -> r.replace(accNo + "_", "").replace("_" + D1S + "_XM" + D1S, "_"))
                .collect(Collectors.joining(","));
    }

    @Test
    void receiptRunTakesPdfFilesOverSftpAndTheZipOverTheProxy() throws Exception {
        runUntil("XMB_DC", 5, n -> finished("XMB_DC", "8101200000000001") && finished("XMB_DC", "8101200000000003"));
        // pdf mode: the account's folder of the day
        assertEquals("6222020000001111_0001_C_5000.00.pdf,6222020000002222_0002_D_1250.30.pdf,6222020000003333_0003_D_88.pdf",
                names("8101200000000001", 3));
        // zip mode: the day's zip holds both accounts' files; only this account's are its receipts
        assertEquals("6222020000004444_0011_C_20000.00.pdf,6222020000005555_0012_D_310.50.pdf", names("8101200000000003", 2));
        // and only its files went to its backup folder (emptied and removed once they are uploaded)
        String[] left = new File(receipts("XMB_DC", "8101200000000003").get(0).getBankFilePath()).getParentFile().list();
        for (String file : left == null ? new String[0] : left) {
            assertContains(file, "8101200000000003");
        }
        // nothing for the account in the zip: the task records the empty list
        assertContains(tasks("XMB_DC").get("8101200000000004").getExpmsg(), "本次任务获取的回单文件列表为空");
        assertEquals(0, receipts("XMB_DC", "8101200000000002").size() + receipts("XMB_DC", "8101200000000004").size());
    }

    @Test
    void amountOfTheFileNameGetsCents() {
        assertEquals("88.00", SpringContextUtil.getBean(FileParserRegister.class).getFileInfo("XMB_DC", "/bak/8101_6222_20240501_XM1_D_88.pdf").getAmount());
    }
}
