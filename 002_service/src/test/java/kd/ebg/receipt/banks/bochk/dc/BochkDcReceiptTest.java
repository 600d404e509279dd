package kd.ebg.receipt.banks.bochk.dc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import kd.ebg.receipt.banks.bochk.dc.service.detail.DetailImpl;
import kd.ebg.receipt.banks.bochk.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.Layout;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank002StandIn;

/**
 * BOCHK_DC against its host-to-host stand-in (HTTPS, PGP-encrypted files) and the attachment API on the
 * laid-out sample data; the store holds the sample tenant's rows of this bank.
 */
class BochkDcReceiptTest {

    static final String A = "012875000000010";
    static final String B = "012875000000020";
    static final String UNKNOWN = "012875000000099";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        File data = dir.resolve("data").toFile();
        Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
        new Bank002StandIn().start(data);
        new AttachStandIn().start(data);
    }

    /** The sample tenant's common settings and rows of this bank (ids 2000-2999), plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("data/tenant.json")), StandardCharsets.UTF_8),
                Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        JSONObject entities = root.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            entities.getJSONArray(entity).removeIf(o -> ((JSONObject) o).getLongValue("id") / 1000 != 2 && ((JSONObject) o).getLongValue("id") > 999);
        }
        JSONObject unknown = (JSONObject) entities.getJSONArray("aqap_bd_bankacnt").getJSONObject(1).clone();
        unknown.put("id", 2999);
        unknown.put("number", UNKNOWN);
        entities.getJSONArray("aqap_bd_bankacnt").add(unknown);
        File file = dir.resolve("tenant.json").toFile();
        Files.write(file.toPath(), JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file);
        RequestContext rc = new RequestContext();
        rc.setTenantId("ebg_tenant");
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankVersionID("BOCHK_DC").bankLoginID("BOCHK_DC-1").build());
        EBContext.initParameter();
        System.setProperty("user.dir", dir.toString());
    }

    static Map<String, DownloadListTask> tasks() {
        return SpringContextUtil.getBean(DownloadTaskService.class).findByCustomIdAndStatusListAndBankVersion("ebg_tenant", null, "BOCHK_DC")
                .stream().collect(Collectors.toMap(DownloadListTask::getAccNo, t -> t));
    }

    static List<DownloadListDetail> receipts(String accNo) {
        return SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(tasks().get(accNo).getId());
    }

    @Test
    void receiptRunDownloadsDecryptsAndUploadsAndRecordsTheBanksError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "BOCHK_DC");
        for (int i = 0; i < 6 && (tasks().get(A) == null || tasks().get(A).getStatus() != TaskStatus.FINISH.getId()); i++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000L));
        }
        String d = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        List<DownloadListDetail> receipts = receipts(A);
        assertEquals(A + "_" + d + "_HK" + d + "0001.pdf," + A + "_" + d + "_HK" + d + "0002.pdf," + A + "_" + d + "_HK" + d + "0003.pdf",
                receipts.stream().map(DownloadListDetail::getFileName).sorted().collect(Collectors.joining(",")));
        assertEquals(TaskStatus.FINISH.getId(), tasks().get(A).getStatus().intValue());
        assertEquals(3, tasks().get(A).getMatchNum().intValue());
        for (DownloadListDetail r : receipts) {
            // the bank's file, PGP-decrypted and Base64-decoded, is what was uploaded
            int n = Integer.parseInt(r.getFileName().substring(r.getFileName().length() - 5, r.getFileName().length() - 4));
            assertArrayEquals(Files.readAllBytes(dir.resolve("data/banks/002/files/bochk_" + n + ".pdf")),
                    Files.readAllBytes(dir.resolve("data/attach").resolve(r.getUploadFileName())), r.getFileName());
        }
        // no activity (E11071): no receipts, no error; unknown account (E11001): the task's error
        assertEquals(0, receipts(B).size());
        assertTrue(tasks().get(UNKNOWN).getExpmsg().contains("E11001"), tasks().get(UNKNOWN).getExpmsg());
    }

    @Test
    void activityRepliesWithTheNoActivityCodesGiveAnEmptyListOtherCodesFail() {
        DetailImpl detail = new DetailImpl();
        assertEquals(0, detail.parse(null, reply("SP0400", "X")).getDetails().size());
        assertEquals(0, detail.parse(null, reply("E11071", "X")).getDetails().size());
        assertEquals(0, detail.parse(null, reply("E1", "NO ACTIVITY FOUND FOR THE PERIOD")).getDetails().size());
        assertTrue(assertThrows(RuntimeException.class, () -> detail.parse(null, reply("E11001", "NOT FOUND"))).getMessage().contains("E11001"));
    }

    static String reply(String code, String desc) {
        return "<BOCHKE2B><Head><TxStatus>F</TxStatus><ErrorCode>" + code + "</ErrorCode><ErrorDesc>" + desc + "</ErrorDesc></Head></BOCHKE2B>";
    }

    @Test
    void downloadOfAnUnknownReferenceFailsWithTheBanksCode() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BankReceiptDownloadImpl().download("HK0", dir.resolve("x.pdf").toFile()));
        assertTrue(e.getMessage().contains("E12001"), e.getMessage());
    }
}
