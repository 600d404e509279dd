package kd.ebg.receipt.banks.gdnxs.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.ebg.receipt.banks.gdnxs.dc.service.BankReceiptFetchImpl;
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
import stubs.bank.Bank012StandIn;
import stubs.proxy.FrontProxyStandIn;

/**
 * GDNXS_DC against its front-end stand-in and the front-machine proxy stand-in holding the files, on the
 * laid-out sample data; the store holds the sample tenant's rows of this bank.
 */
class GdnxsDcReceiptTest {

    static final String A = "6229012000000001";
    static final String B = "6229012000000002";
    static final String UNKNOWN = "6229012000000009";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        File data = dir.resolve("data").toFile();
        Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
        new Bank012StandIn().start(data);
        new FrontProxyStandIn().start(data);
        new AttachStandIn().start(data);
    }

    /** The sample tenant's common settings and rows of this bank (ids 12000-12999), plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("data/tenant.json")), StandardCharsets.UTF_8),
                Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        JSONObject entities = root.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            entities.getJSONArray(entity).removeIf(o -> ((JSONObject) o).getLongValue("id") / 1000 != 12 && ((JSONObject) o).getLongValue("id") > 999);
        }
        JSONObject unknown = (JSONObject) entities.getJSONArray("aqap_bd_bankacnt").getJSONObject(1).clone();
        unknown.put("id", 12999);
        unknown.put("number", UNKNOWN);
        entities.getJSONArray("aqap_bd_bankacnt").add(unknown);
        File file = dir.resolve("tenant.json").toFile();
        Files.write(file.toPath(), JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file);
        RequestContext rc = new RequestContext();
        rc.setTenantId("ebg_tenant");
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankVersionID("GDNXS_DC").bankLoginID("GDNXS_DC-1").build());
        EBContext.initParameter();
        System.setProperty("user.dir", dir.toString());
    }

    static Map<String, DownloadListTask> tasks() {
        return SpringContextUtil.getBean(DownloadTaskService.class).findByCustomIdAndStatusListAndBankVersion("ebg_tenant", null, "GDNXS_DC")
                .stream().collect(Collectors.toMap(DownloadListTask::getAccNo, t -> t));
    }

    static List<DownloadListDetail> receipts(String accNo) {
        return SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(tasks().get(accNo).getId());
    }

    @Test
    void receiptRunFetchesTheFilesOverTheProxyAndRecordsTheBanksError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "GDNXS_DC");
        for (int i = 0; i < 5; i++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000L));
        }
        String d = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(String.format("%1$s_6222700000001111_%2$s_3200.00_NX%2$s000001_.pdf,%1$s_6222700000002222_%2$s_860.45_NX%2$s000002_.pdf,"
                + "%1$s_6222700000003333_%2$s_15.00_NX%2$s000003_.pdf", A, d),
                receipts(A).stream().map(DownloadListDetail::getFileName).sorted().collect(Collectors.joining(",")));
        for (DownloadListDetail r : receipts(A)) {
            assertTrue(Files.isRegularFile(dir.resolve("data/attach").resolve(r.getUploadFileName())), r.getFileName());
        }
        assertEquals(TaskStatus.FINISH.getId(), tasks().get(A).getStatus().intValue());
        assertEquals(3, tasks().get(A).getMatchNum().intValue());
        assertEquals(0, receipts(B).size());
        // unknown account (E20001): the detail query's failure is the task's error
        assertTrue(tasks().get(UNKNOWN).getExpmsg().contains("交易明细查询失败"), tasks().get(UNKNOWN).getExpmsg());
    }

    @Test
    void listSpansPagesOfTwentyAndLeavesOutReceiptsTheBankCannotGive() throws Exception {
        LocalDate day = LocalDate.now().minusDays(3);
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 21; i++) {
            lines.append(String.format("%n%s|%s|J%02d|1.00|C|622|Opp|%s", B, day.format(DateTimeFormatter.BASIC_ISO_DATE), i, i == 21 ? "none.pdf" : "nx_1.pdf"));
        }
        Files.write(dir.resolve("data/banks/012/transactions.txt"), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        BankReceiptHandleRequest request = BankReceiptHandleRequest.builder().accNo(B).bankLoginId("GDNXS_DC-1").bankVersionId("GDNXS_DC")
                .taskId(1L).taskStatus(TaskStatus.PROCESSING.getId()).transDate(day).build();
        List<DownloadListDetail> list = (List<DownloadListDetail>) new BankReceiptFetchImpl().doBiz(request).getData();
        assertEquals(20, list.size());
        assertEquals(B + "_J20_" + day + ".pdf", list.get(19).getFileLink());
    }
}
