package kd.ebg.receipt.banks.xmb.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertUploaded;
import static kd.ebg.receipt.business.receipt.BankRunFixture.names;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static kd.ebg.receipt.business.receipt.BankRunFixture.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.receipt.banks.xmb.dc.service.receipt.XmbDcFileParser;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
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
    static File data;

    @BeforeAll
    static void standIns() throws Exception {
        data = sampleData(dir, new SftpStandIn(), new FrontProxyStandIn(), new AttachStandIn());
    }

    /** The sample tenant's common settings and rows of this bank (ids 20000-20999). */
    @BeforeEach
    void store() throws Exception {
        sampleStore(dir, 20, null);
    }

    static String receipts(String accNo) {
        List<DownloadListDetail> receipts = BankRunFixture.receipts("XMB_DC", accNo);
        assertUploaded(data, receipts);
        return names(receipts).stream().map(r -> r.replace(accNo + "_", "").replace("_" + D1S + "_XM" + D1S, "_")).sorted()
                .collect(Collectors.joining(","));
    }

    @Test
    void receiptRunTakesPdfFilesOverSftpAndTheZipOverTheProxy() throws Exception {
        ticks("XMB_DC", 5);
        // pdf mode: the account's folder of the day
        assertEquals("6222020000001111_0001_C_5000.00.pdf,6222020000002222_0002_D_1250.30.pdf,6222020000003333_0003_D_88.pdf",
                receipts("8101200000000001"));
        // zip mode: the day's zip holds both accounts' files; only this account's are its receipts
        assertEquals("6222020000004444_0011_C_20000.00.pdf,6222020000005555_0012_D_310.50.pdf", receipts("8101200000000003"));
        assertEquals(TaskStatus.FINISH.getId(), tasks("XMB_DC").get("8101200000000003").getStatus().intValue());
        assertEquals(3, tasks("XMB_DC").get("8101200000000001").getMatchNum().intValue());
        assertEquals(2, tasks("XMB_DC").get("8101200000000003").getMatchNum().intValue());
        // nothing for the account in the zip: the task records the empty list
        assertContains(tasks("XMB_DC").get("8101200000000004").getExpmsg(), "列表为空");
        assertEquals("", receipts("8101200000000002") + receipts("8101200000000004"));
    }

    @Test
    void fileNamesGiveTheReceiptFieldsAndTheAmountGetsCents() {
        FileParserRegister register = SpringContextUtil.getBean(FileParserRegister.class);
        XmbDcFileParser info = (XmbDcFileParser) register.getFileInfo("XMB_DC", "/bak/8101_6222_20240501_XM1_D_88.pdf");
        assertEquals("8101|6222|2024-05-01|XM1|D|88.00", String.join("|", info.getAccNo(), info.getOppAccNo(),
                info.getDate().toString(), info.getReceiptNo(), info.getCdFlag(), info.getAmount()));
        assertEquals("1250.30", register.getFileInfo("XMB_DC", "8101_6222_20240501_XM1_D_1250.30.pdf").getAmount());
    }
}
