package kd.ebg.receipt.banks.cib.dc;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1;
import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertContains;
import static kd.ebg.receipt.business.receipt.BankRunFixture.assertFinished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.bankContext;
import static kd.ebg.receipt.business.receipt.BankRunFixture.finished;
import static kd.ebg.receipt.business.receipt.BankRunFixture.read;
import static kd.ebg.receipt.business.receipt.BankRunFixture.runUntil;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleData;
import static kd.ebg.receipt.business.receipt.BankRunFixture.sampleStore;
import static kd.ebg.receipt.business.receipt.BankRunFixture.tasks;
import static kd.ebg.receipt.business.receipt.BankRunFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.ebg.receipt.banks.cib.dc.services.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.SubmitBankReceiptBatchNoApiImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank008StandIn;
import stubs.proxy.FrontProxyStandIn;

/**
 * CIB_DC against its bank stand-in (FOX messages and file service), the front-machine proxy and the
 * attachment API, on the laid-out sample data; the store is this bank's sample tenant plus an account the
 * bank does not know.
 */
class CibDcReceiptTest {

    static final String A = "117008000000000001";
    static final String C = "117008000000000003";
    static final String UNKNOWN = "117008000000000009";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        sampleData(dir, new Bank008StandIn(), new FrontProxyStandIn(), new AttachStandIn());
    }

    /** The sample tenant's rows of this bank and its currencies, plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        sampleStore(dir, 8, UNKNOWN, "aqap_bd_isocurrency");
        bankContext("CIB_DC");
    }

    /**
     * Account A's zips come straight from the bank's file service, account C's through the front-machine
     * proxy (receipt_proxy_download_switch); both end matched.
     */
    @Test
    void receiptRunDownloadsZipsDirectAndByProxyMatchesAndRecordsTheBanksError() throws Exception {
        runUntil("CIB_DC", 6, n -> finished("CIB_DC", A) && finished("CIB_DC", C));
        assertEquals(Lists.newArrayList(A + "_" + D1S + "_XY" + D1S + "0001_8000.00_C.pdf", A + "_" + D1S + "_XY" + D1S + "0002_320.50_D.pdf",
                A + "_" + D1S + "_XY" + D1S + "0003_15.00_D.pdf"), assertFinished("CIB_DC", A, 3));
        assertEquals(Lists.newArrayList(C + "_" + D1S + "_XY" + D1S + "0011_2600.00_C.pdf", C + "_" + D1S + "_XY" + D1S + "0012_99.99_D.pdf"),
                assertFinished("CIB_DC", C, 2));
        assertContains(tasks("CIB_DC").get(UNKNOWN).getExpmsg(), "EAC001");
    }

    /**
     * A batch submitted again is answered with the "batch exists" mark and its number is used; while the
     * bank still prepares the batch the list fails as "bank processing".
     */
    @Test
    void resubmittedBatchKeepsItsNumberAndAnUnreadyBatchFailsAsProcessing() throws Exception {
        Path props = dir.resolve("data/banks/008/bank.properties");
        String original = read(props);
        write(props, original.replace("readySeconds=0", "readySeconds=600"));
        try {
            LocalDate day = LocalDate.now().minusDays(4);
            BankReceiptRequest submit = BankReceiptRequest.builder().accNo(A).transDate(day).build();
            String first = (String) new SubmitBankReceiptBatchNoApiImpl().doBiz(submit).getData();
            assertEquals(first, new SubmitBankReceiptBatchNoApiImpl().doBiz(submit).getData());

            BankReceiptHandleRequest fetch = BankReceiptHandleRequest.builder().accNo(A).bankLoginId("CIB_DC-1").bankVersionId("CIB_DC")
                    .taskStatus(TaskStatus.PROCESSING.getId()).transDate(day).build();
            RuntimeException e = assertThrows(RuntimeException.class, () -> new BankReceiptFetchListImpl().doBiz(fetch));
            assertTrue(e.getMessage().contains("银行处理中"), e.getMessage());
        } finally {
            write(props, original);
        }
    }

    /**
     * A zip the bank's file service does not have fails the whole download, so the zip row stays for the
     * retry instead of being replaced by a partial list.
     */
    @Test
    void aZipTheBankDoesNotHaveFailsTheDownload() {
        DownloadListDetail zip = new DownloadListDetail();
        zip.setFileLink(A + "-" + D1S + "-9");
        zip.setFileName(A + "_" + D1S + "_09.zip");
        zip.setRefid(8300L);
        zip.setAccNo(A);
        zip.setTransDate(D1);
        zip.setBankLoginId("CIB_DC-1");
        zip.setBankVersionId("CIB_DC");
        zip.setCustomNo("ebg_tenant");
        zip.setStatus(TaskStatus.COMPLETED.getId());
        zip.setMatchFlag(0);
        zip.setUploadFlag(1);
        SpringContextUtil.getBean(DownloadListDetailService.class).saveAll(Lists.newArrayList(zip));
        BankReceiptHandleRequest download = BankReceiptHandleRequest.builder().accNo(A).bankLoginId("CIB_DC-1").bankVersionId("CIB_DC")
                .taskId(8300L).taskStatus(TaskStatus.DOWNLOADING.getId()).transDate(D1).build();
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BankReceiptDownloadImpl().doBiz(download));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }

    @Test
    void receiptNamesGiveTheMatchFields() {
        JSONObject json = JSON.parseObject(BankReceiptDownloadImpl.buildReceiptJson(A + "_20240501_SN01_100.00_C.pdf"));
        assertEquals(A, json.getString("accNo"));
        assertEquals("20240501", json.getString("transDate"));
        assertEquals("SN01", json.getString("serialNo"));
        assertEquals("100.00", json.getString("Amount"));
        assertEquals("C", json.getString("cdFlag"));
        assertEquals("e", JSON.parseObject(BankReceiptDownloadImpl.buildReceiptJson("odd.pdf")).getString("serialNo"));
    }
}
