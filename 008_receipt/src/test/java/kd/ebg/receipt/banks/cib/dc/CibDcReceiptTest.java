package kd.ebg.receipt.banks.cib.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.banks.cib.dc.services.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.api.SubmitBankReceiptBatchNoApiImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.Layout;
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
    static final LocalDate D1 = LocalDate.now().minusDays(1);
    static final String D1S = D1.format(DateTimeFormatter.BASIC_ISO_DATE);

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        Layout.main(new String[]{Paths.get("../stubs/data").toAbsolutePath().toString(), dir.resolve("data").toString()});
        new Bank008StandIn().start(dir.resolve("data").toFile());
        new FrontProxyStandIn().start(dir.resolve("data").toFile());
        new AttachStandIn().start(dir.resolve("data").toFile());
    }

    @BeforeEach
    void store() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(CibDcReceiptTest.class.getResource("/cib_dc_tenant.json").toURI())),
                StandardCharsets.UTF_8).replace("@D1-@", D1.toString()).replace("@D1@", D1S);
        Path file = dir.resolve("tenant.json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file.toFile());
        RequestContext rc = new RequestContext();
        rc.setTenantId("ebg_tenant");
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankVersionID("CIB_DC").bankLoginID("CIB_DC-1").build());
        EBContext.initParameter();
        System.setProperty("user.dir", dir.toString());
    }

    static Map<String, DownloadListTask> tasks() {
        return SpringContextUtil.getBean(DownloadTaskService.class).findByCustomIdAndStatusListAndBankVersion("ebg_tenant", null, "CIB_DC")
                .stream().collect(Collectors.toMap(DownloadListTask::getAccNo, t -> t));
    }

    static boolean finished(String accNo) {
        DownloadListTask task = tasks().get(accNo);
        return task != null && task.getStatus() == TaskStatus.FINISH.getId();
    }

    static List<String> names(List<DownloadListDetail> details) {
        return details.stream().map(DownloadListDetail::getFileName).sorted().collect(Collectors.toList());
    }

    /**
     * Account A's zips come straight from the bank's file service, account C's through the front-machine
     * proxy (receipt_proxy_download_switch); both end matched and uploaded.
     */
    @Test
    void receiptRunDownloadsZipsDirectAndByProxyMatchesAndRecordsTheBanksError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "CIB_DC");
        for (int i = 0; i < 6 && !(finished(A) && finished(C)); i++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000L));
        }
        DownloadListDetailService details = SpringContextUtil.getBean(DownloadListDetailService.class);
        DownloadListTask a = tasks().get(A);
        assertEquals(Lists.newArrayList(A + "_" + D1S + "_XY" + D1S + "0001_8000.00_C.pdf", A + "_" + D1S + "_XY" + D1S + "0002_320.50_D.pdf",
                A + "_" + D1S + "_XY" + D1S + "0003_15.00_D.pdf"), names(details.selectByRefId(a.getId())));
        assertEquals(3, a.getMatchNum().intValue());
        DownloadListTask c = tasks().get(C);
        List<DownloadListDetail> relayed = details.selectByRefId(c.getId());
        assertEquals(Lists.newArrayList(C + "_" + D1S + "_XY" + D1S + "0011_2600.00_C.pdf", C + "_" + D1S + "_XY" + D1S + "0012_99.99_D.pdf"),
                names(relayed));
        assertEquals(2, c.getMatchNum().intValue());
        for (DownloadListDetail r : relayed) {
            assertTrue(Files.isRegularFile(dir.resolve("data/attach").resolve(r.getUploadFileName())), r.getFileName());
        }
        String error = tasks().get(UNKNOWN).getExpmsg();
        assertTrue(error.contains("EAC001"), error);
    }

    /**
     * Three receipts come as two zips, one zip a page: the list follows MORE="Y" to the last page.
     */
    @Test
    void fileListFollowsTheMoreFlagToTheLastPage() {
        BankReceiptHandleRequest fetch = BankReceiptHandleRequest.builder().accNo(A).bankLoginId("CIB_DC-1").bankVersionId("CIB_DC")
                .taskStatus(TaskStatus.PROCESSING.getId()).transDate(D1).build();
        List<DownloadListDetail> list = (List<DownloadListDetail>) new BankReceiptFetchListImpl().doBiz(fetch).getData();
        assertEquals(Lists.newArrayList(A + "_" + D1S + "_01.zip", A + "_" + D1S + "_02.zip"), names(list));
        assertEquals(A + "-" + D1S + "-2", list.get(1).getFileLink());
    }

    /**
     * A batch submitted again is answered with the "batch exists" mark and its number is used; while the
     * bank still prepares the batch the list fails as "bank processing".
     */
    @Test
    void resubmittedBatchKeepsItsNumberAndAnUnreadyBatchFailsAsProcessing() throws Exception {
        Path props = dir.resolve("data/banks/008/bank.properties");
        String original = new String(Files.readAllBytes(props), StandardCharsets.UTF_8);
        Files.write(props, original.replace("readySeconds=0", "readySeconds=600").getBytes(StandardCharsets.UTF_8));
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
            Files.write(props, original.getBytes(StandardCharsets.UTF_8));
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
