/*
 * Runs the CCB_CCIP receipt code end to end against test doubles for the bank, the SFTP server and
 * the attachment API. It checks file names, paging, the new-interface switch and file download.
 * The doubles and sample data are laid out once in a shared temporary folder. The store is
 * reloaded before each test and the switch is reset after it, so no test depends on the order of
 * the others. Expected names are built from the account and the sample date, so a change to either
 * builder in CCBCCIPFileParser shows up here.
 */
package kd.ebg.receipt.banks.ccb.ccip;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1;
import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.add;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.bankContext;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.names;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sample;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.Lists;

import kd.ebg.receipt.banks.ccb.ccip.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.CCBCCIPFileParser;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.CCBReceiptNode;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.message.biz.ReceiptIndexMessage;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank006StandIn;
import stubs.sftp.SftpStandIn;

/**
 * CCB_CCIP against its bank stand-in (pull mode), the SFTP stand-in (push mode) and the attachment API,
 * on the laid-out sample data; the store is this bank's sample tenant plus an account the bank does not know.
 */
class CcbCcipReceiptTest {

    /**
     * A and C are accounts the bank double knows; their expected receipts appear in the asserts
     * below.
     */
    static final String A = "6217006000000001";
    static final String C = "6217006000000003";
    /**
     * Stored as an account but unknown to the bank double, which answers it with an error.
     */
    static final String UNKNOWN = "6217006000000005";

    /**
     * Static so that the folder lasts for all tests of the class, as the BeforeAll method needs.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        sampleData(dir, new Bank006StandIn(), new SftpStandIn(), new AttachStandIn());
    }

    @BeforeEach
    void store() throws Exception {
        // Reloading before each test drops what an earlier test saved, such as the records of
        // tasks 6300 and 6301.
        load();
    }

    @AfterEach
    void oldApi() {
        // Null clears the switch, so the next test runs on the old interfaces.
        BankBusinessConfig.USE_NEW_API.setCurrentValues(null);
    }

    /** The sample tenant's rows of this bank and its currencies, plus an account unknown to the bank and the extra records. */
    static void load(String... extra) throws Exception {
        BankRunFixture.store(dir, add(sample(dir, 6, UNKNOWN, "aqap_bd_isocurrency"), extra));
        bankContext("CCB_CCIP");
    }

    @Test
    void receiptRunPullsAndPushesMatchesAndRecordsTheBanksError() throws Exception {
        // Repeats receipt runs until the tasks of both known accounts are finished.
        runUntil("CCB_CCIP", 6, n -> finished("CCB_CCIP", A) && finished("CCB_CCIP", C));
        // Old-layout names are account, date, receipt number and amount; A gets three receipts and
        // C gets two.
        assertEquals(Lists.newArrayList(A + "_" + D1S + "_CR" + D1S + "0001_5000.00.pdf", A + "_" + D1S + "_CR" + D1S + "0002_1250.30.pdf",
                A + "_" + D1S + "_CR" + D1S + "0003_88.00.pdf"), assertFinished("CCB_CCIP", A, 3));
        assertEquals(Lists.newArrayList(C + "_" + D1S + "_CP" + D1S + "0001_3000.00.pdf", C + "_" + D1S + "_CP" + D1S + "0002_45.60.pdf"),
                assertFinished("CCB_CCIP", C, 2));
        // The unknown account's task keeps the bank's error code in its message.
        assertContains(tasks("CCB_CCIP").get(UNKNOWN).getExpmsg(), "E1001");
    }

    @Test
    void receiptIndexIsReadPageByPageUpToTheLastPage() {
        // the bank answers two receipts a page
        List<CCBReceiptNode> nodes = ReceiptIndexMessage.getReceiptNodes(A, D1, D1, "CCB_CCIP-1");
        // Three receipts at two a page must all appear in bank order, so page 2 is fetched too.
        assertEquals(Lists.newArrayList("CR" + D1S + "0001", "CR" + D1S + "0002", "CR" + D1S + "0003"),
                nodes.stream().map(CCBReceiptNode::getReceiptNo).collect(Collectors.toList()));
        // A day five days earlier has no receipts, so the list is empty.
        assertEquals(0, ReceiptIndexMessage.getReceiptNodes(A, D1.minusDays(5), D1.minusDays(5), "CCB_CCIP-1").size());
    }

    /**
     * With the new interfaces switched on, the stored old-style list is dropped, the files are named after
     * log number, trade detail ID and debit/credit code and the download handle fetches them from the bank.
     */
    @Test
    void newApiReplacesTheOldListAndDownloadsByTheNewNames() throws Exception {
        // Adds task 6300 for account A on D1 and one stored old-style detail under it, which the
        // new interface must drop.
        load("receipt_download_task|{\"id\":6300,\"bank_version\":{\"@ref\":\"aqap_bd_bankversion\",\"id\":6001},"
                + "\"bank_login\":{\"@ref\":\"aqap_bd_banklogin\",\"id\":6002},\"acc_no\":{\"@ref\":\"aqap_bd_bankacnt\",\"id\":6100},"
                + "\"trans_date\":\"" + D1 + "\",\"status\":2,\"custom_id\":\"ebg_tenant\",\"redo\":\"0\",\"todays_flag\":\"0\"}",
                "receipt_detail|{\"id\":6310,\"file_name\":\"" + A + "_" + D1S + "_CR" + D1S + "0001_5000.00.pdf\","
                + "\"file_link\":\"HD_CR" + D1S + "0001.pdf\",\"refid\":\"6300\",\"custom_id\":\"ebg_tenant\",\"status\":\"3\"}");
        // The AfterEach method switches this back off.
        BankBusinessConfig.USE_NEW_API.setCurrentValues(Lists.newArrayList("true"));
        DownloadListDetailService details = SpringContextUtil.getBean(DownloadListDetailService.class);

        BankReceiptHandleRequest fetch = BankReceiptHandleRequest.builder().accNo(A).bankLoginId("CCB_CCIP-1").bankVersionId("CCB_CCIP")
                .taskId(6300L).taskStatus(TaskStatus.PROCESSING.getId()).transDate(D1).build();
        // Fetching with the switch on clears the task's stored details; the returned list is not
        // yet stored, as the next assert shows.
        List<DownloadListDetail> list = (List<DownloadListDetail>) new BankReceiptFetchListImpl().doBiz(fetch).getData();
        assertEquals(0, details.selectByRefId(6300L).size());
        // New-layout names are account, date, amount, log number, trade detail ID and debit/credit
        // code; the 5000.00 receipt has code 2 and the others have 1.
        assertEquals(Lists.newArrayList(A + "_" + D1S + "_1250.30_LG" + D1S + "000102_TD0002_1.pdf",
                A + "_" + D1S + "_5000.00_LG" + D1S + "000101_TD0001_2.pdf", A + "_" + D1S + "_88.00_LG" + D1S + "000103_TD0003_1.pdf"), names(list));
        // The file link is the bank's file name from CCIP12, here starting with EL_LG.
        assertTrue(list.get(0).getFileLink().startsWith("EL_LG"), list.get(0).getFileLink());

        // The fetched records lack task, account and state fields, so they are filled in the same
        // way as the detail helper below before they are saved under task 6300.
        for (DownloadListDetail d : list) {
            d.setRefid(6300L);
            d.setAccNo(A);
            d.setTransDate(D1);
            d.setBankLoginId("CCB_CCIP-1");
            d.setBankVersionId("CCB_CCIP");
            d.setCustomNo("ebg_tenant");
            d.setStatus(TaskStatus.COMPLETED.getId());
            d.setMatchFlag(0);
            d.setUploadFlag(1);
        }
        details.saveAll(list);
        BankReceiptHandleRequest download = BankReceiptHandleRequest.builder().accNo(A).bankLoginId("CCB_CCIP-1").bankVersionId("CCB_CCIP")
                .taskId(6300L).taskStatus(TaskStatus.DOWNLOADING.getId()).transDate(D1).build();
        // The download handle fetches each stored record's file link from the bank and saves the
        // file under the record's name.
        List<DownloadListDetail> downloaded = (List<DownloadListDetail>) new BankReceiptDownloadImpl().doBiz(download).getData();
        assertEquals(3, downloaded.size());
        Path bak = Paths.get(FileStorageUtil.getFileBakPathByAccNoAndDate("CCB_CCIP", A, D1S));
        // The saved file must equal the sample file byte for byte, which checks the Base64
        // decoding in ReceiptFileMessage.
        assertArrayEquals(Files.readAllBytes(dir.resolve("data/banks/006/files/ccb_1.pdf")),
                Files.readAllBytes(bak.resolve(A + "_" + D1S + "_5000.00_LG" + D1S + "000101_TD0001_2.pdf")));
    }

    /**
     * A file the bank no longer has is left out of the download result (the task is retried), the others
     * are fetched.
     */
    @Test
    void downloadLeavesOutAFileTheBankDoesNotHave() throws Exception {
        DownloadListDetailService details = SpringContextUtil.getBean(DownloadListDetailService.class);
        // The second record's link is a file the bank double does not have.
        List<DownloadListDetail> list = Lists.newArrayList(detail("HD_CR" + D1S + "0002.pdf", "x_" + D1S + "_CR2_1.pdf"),
                detail("HD_NONE.pdf", "x_" + D1S + "_NONE_1.pdf"));
        details.saveAll(list);
        BankReceiptHandleRequest download = BankReceiptHandleRequest.builder().accNo(A).bankLoginId("CCB_CCIP-1").bankVersionId("CCB_CCIP")
                .taskId(6301L).taskStatus(TaskStatus.DOWNLOADING.getId()).transDate(D1).build();
        List<DownloadListDetail> downloaded = (List<DownloadListDetail>) new BankReceiptDownloadImpl().doBiz(download).getData();
        // Only the record whose file was fetched comes back.
        assertEquals(Lists.newArrayList("x_" + D1S + "_CR2_1.pdf"), names(downloaded));
    }

    /**
     * Builds a completed record of task 6301 for account A on D1 with the given bank file link and
     * local name.
     */
    static DownloadListDetail detail(String link, String name) {
        DownloadListDetail d = new DownloadListDetail();
        d.setFileLink(link);
        d.setFileName(name);
        d.setRefid(6301L);
        d.setAccNo(A);
        d.setTransDate(D1);
        d.setBankLoginId("CCB_CCIP-1");
        d.setBankVersionId("CCB_CCIP");
        d.setCustomNo("ebg_tenant");
        d.setStatus(TaskStatus.COMPLETED.getId());
        d.setMatchFlag(0);
        d.setUploadFlag(1);
        return d;
    }

    @Test
    void fileNamesOfBothLayoutsGiveTheMatchFieldsAndRepeatsAreNumbered() {
        Map<String, Integer> seen = new HashMap<>();
        // R_1 loses its underscore, so the name keeps four parts.
        String first = CCBCCIPFileParser.createFileName(A, D1, "R_1", "10.00", seen);
        assertEquals(A + "_" + D1S + "_R1_10.00.pdf", first);
        // The same base name with the same map gets the repeat suffix -1 right after the receipt
        // number.
        assertEquals(A + "_" + D1S + "_R1-1_10.00.pdf", CCBCCIPFileParser.createFileName(A, D1, "R_1", "10.00", seen));
        CCBCCIPFileParser old = new CCBCCIPFileParser();
        // The folder prefix does not change which parts are read.
        old.setFileName("/bak/" + first);
        assertEquals(A, old.getAccNo());
        assertEquals(D1, old.getDate());
        assertEquals("R1", old.getReceiptNo());
        assertEquals("10.00", old.getAmount());
        // Old names carry no debit/credit code.
        assertEquals("e", old.getCdFlag());

        CCBCCIPFileParser newName = new CCBCCIPFileParser();
        // A new-layout name has a different base name, so the same map gives it no repeat suffix.
        newName.setFileName(CCBCCIPFileParser.createFileNameByNewApi(A, D1, "7.50", "LG9", "TD9", "1", seen));
        assertEquals(6, newName.getFileSplitLength());
        // In the new layout the match number is the log number.
        assertEquals("LG9", newName.getReceiptNo());
        assertEquals("7.50", newName.getAmount());
        assertEquals("1", newName.getCdFlag());
    }
}
