package kd.ebg.receipt.banks.citicb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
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
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.CITICBDCCommConfig;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.util.ReceiptDetailUtil;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.Layout;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank009StandIn;

/** CITIC_DC against its front-machine stand-in and the attachment API on the laid-out sample data. */
class CiticDcReceiptTest {

    static final String A = "7311010182600000001";
    static final String B = "7311010182600000002";
    static final String UNKNOWN = "7311010182600000009";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        File data = dir.resolve("data").toFile();
        Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
        new Bank009StandIn().start(data);
        new AttachStandIn().start(data);
    }

    /** The sample tenant's settings and rows of this bank (ids 9000-9999), plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("data/tenant.json")), StandardCharsets.UTF_8),
                Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        JSONObject entities = root.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            entities.getJSONArray(entity).removeIf(o -> ((JSONObject) o).getLongValue("id") / 1000 != 9 && ((JSONObject) o).getLongValue("id") > 999);
        }
        JSONObject unknown = (JSONObject) entities.getJSONArray("aqap_bd_bankacnt").getJSONObject(1).clone();
        unknown.put("id", 9999);
        unknown.put("number", UNKNOWN);
        entities.getJSONArray("aqap_bd_bankacnt").add(unknown);
        File file = dir.resolve("tenant.json").toFile();
        Files.write(file.toPath(), JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file);
        RequestContext rc = new RequestContext();
        rc.setTenantId("ebg_tenant");
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankVersionID("CITIC_DC").bankLoginID("CITIC_DC-1").build());
        EBContext.initParameter();
        System.setProperty("user.dir", dir.toString());
    }

    static Map<String, DownloadListTask> tasks() {
        return SpringContextUtil.getBean(DownloadTaskService.class).findByCustomIdAndStatusListAndBankVersion("ebg_tenant", null, "CITIC_DC")
                .stream().collect(Collectors.toMap(DownloadListTask::getAccNo, t -> t));
    }

    @Test
    void receiptRunDownloadsMatchesAndUploadsAndRecordsTheBanksError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "CITIC_DC");
        for (int i = 0; i < 5; i++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000L));
        }
        DownloadListTask a = tasks().get(A);
        List<DownloadListDetail> receipts = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(a.getId());
        // one receipt came as two files: the second one is kept under the "-1-repeat" name, unmatched
        String d = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(String.format("%1$s_%2$s_ZX%2$s000001_01.pdf,%1$s_%2$s_ZX%2$s000002_02-1-repeat.pdf,%1$s_%2$s_ZX%2$s000002_02.pdf,"
                + "%1$s_%2$s_ZX%2$s000003_01.pdf", A, d), receipts.stream().map(DownloadListDetail::getFileName).sorted().collect(Collectors.joining(",")));
        assertEquals(TaskStatus.FINISH.getId(), a.getStatus().intValue());
        assertEquals(3, a.getMatchNum().intValue());
        for (DownloadListDetail r : receipts) {
            assertTrue(Files.isRegularFile(dir.resolve("data/attach").resolve(r.getUploadFileName())), r.getFileName());
        }
        assertEquals(0, SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(tasks().get(B).getId()).size());
        // unknown account (DLE0101): the task's error
        assertTrue(tasks().get(UNKNOWN).getExpmsg().contains("DLE0101"), tasks().get(UNKNOWN).getExpmsg());
    }

    @Test
    void listIsAskedInPagesOfTenUntilAShortPage() throws Exception {
        LocalDate day = LocalDate.now().minusDays(3);
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 11; i++) {
            lines.append(String.format("%n%s|%s|P%02d|01|1.00|C|622|Opp|citic_1.pdf", B, day.format(DateTimeFormatter.BASIC_ISO_DATE), i));
        }
        Files.write(dir.resolve("data/banks/009/receipts.txt"), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        BankReceiptHandleRequest request = BankReceiptHandleRequest.builder().accNo(B).bankLoginId("CITIC_DC-1")
                .bankVersionId("CITIC_DC").taskStatus(TaskStatus.PROCESSING.getId()).transDate(day).build();
        List<DownloadListDetail> list = (List<DownloadListDetail>) new BankReceiptFetchListImpl().doBiz(request).getData();
        assertEquals(11, list.size());
    }

    @Test
    void downloadOfAReceiptTheBankDoesNotHaveFailsWithTheBanksCode() {
        DownloadListDetail detail = new DownloadListDetail();
        detail.setFileLink(ReceiptDetailUtil.buildFileLink(A, "ZX0", "01"));
        detail.setTransDate(LocalDate.now().minusDays(1));
        CITICBDCCommConfig conf = EBConfigBuilder.getInstance().buildConfig(CITICBDCCommConfig.class, "CITIC_DC-1");
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BankReceiptDownloadImpl().download(detail, dir.toString(), null, null, conf));
        assertTrue(e.getMessage().contains("DLE0102"), e.getMessage());
    }

    @Test
    void fileNamesGiveAccountDateAndReceiptNumber() {
        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo("CITIC_DC", "/bak/" + A + "_20240501_ZX1_02-1-repeat.pdf");
        assertEquals(A + "|2024-05-01|ZX1", String.join("|", info.getAccNo(), info.getDate().toString(), info.getReceiptNo()));
    }
}
