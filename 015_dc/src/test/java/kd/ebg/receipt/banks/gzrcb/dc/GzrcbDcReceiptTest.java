package kd.ebg.receipt.banks.gzrcb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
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

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.banks.gzrcb.dc.service.receipt.api.BankReceiptInfoQueryImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.Layout;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank015StandIn;
import stubs.sftp.SftpStandIn;

/**
 * GZRCB_DC against its front-end stand-in (YQ401 per transaction detail of the tenant) and the SFTP
 * stand-in holding the files, on the laid-out sample data; the store holds the sample tenant's rows of
 * this bank.
 */
class GzrcbDcReceiptTest {

    static final String A = "6228015000000001";
    static final String B = "6228015000000002";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        File data = dir.resolve("data").toFile();
        Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
        new Bank015StandIn().start(data);
        new SftpStandIn().start(data);
        new AttachStandIn().start(data);
    }

    /** The sample tenant's common settings and rows of this bank (ids 15000-15999). */
    @BeforeEach
    void store() throws Exception {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("data/tenant.json")), StandardCharsets.UTF_8),
                Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        JSONObject entities = root.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            entities.getJSONArray(entity).removeIf(o -> ((JSONObject) o).getLongValue("id") / 1000 != 15 && ((JSONObject) o).getLongValue("id") > 999);
        }
        File file = dir.resolve("tenant.json").toFile();
        Files.write(file.toPath(), root.toJSONString().getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file);
        RequestContext rc = new RequestContext();
        rc.setTenantId("ebg_tenant");
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.setContext(EBContext.builder().customID("ebg_tenant").bankVersionID("GZRCB_DC").bankLoginID("GZRCB_DC-1").build());
        EBContext.initParameter();
        System.setProperty("user.dir", dir.toString());
    }

    static Map<String, DownloadListTask> tasks() {
        return SpringContextUtil.getBean(DownloadTaskService.class).findByCustomIdAndStatusListAndBankVersion("ebg_tenant", null, "GZRCB_DC")
                .stream().collect(Collectors.toMap(DownloadListTask::getAccNo, t -> t));
    }

    @Test
    void receiptRunAsksAReceiptPerDetailAndTakesTheFilesOverSftp() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "GZRCB_DC");
        for (int i = 0; i < 5; i++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000L));
        }
        LocalDate day = LocalDate.now().minusDays(1);
        String d = day.toString().replace("-", "");
        DownloadListTask a = tasks().get(A);
        List<DownloadListDetail> receipts = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(a.getId());
        assertEquals(String.format("%1$s_%2$s_GY%3$s01_2500.00.pdf,%1$s_%2$s_GY%3$s02_730.20.pdf,%1$s_%2$s_GY%3$s03_12.50.pdf", A, day, d),
                receipts.stream().map(DownloadListDetail::getFileName).sorted().collect(Collectors.joining(",")));
        for (DownloadListDetail r : receipts) {
            assertTrue(Files.isRegularFile(dir.resolve("data/attach").resolve(r.getUploadFileName())), r.getFileName());
        }
        assertEquals(TaskStatus.FINISH.getId(), a.getStatus().intValue());
        assertEquals(3, a.getMatchNum().intValue());
        // no transaction details of the account that day: the task records the empty list
        assertTrue(tasks().get(B).getExpmsg().contains("列表为空"), tasks().get(B).getExpmsg());
    }

    @Test
    void receiptQueryOfASerialNumberTheBankDoesNotKnowFailsWithTheBanksCode() {
        Map<String, Object> params = new HashMap<>();
        params.put("SERNUM", "SN0");
        params.put("userId", "GZ0015001");
        BankReceiptRequest request = BankReceiptRequest.builder().accNo(A).transDate(LocalDate.now().minusDays(1)).paramsMap(params).build();
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BankReceiptInfoQueryImpl().doBiz(request));
        assertTrue(e.getMessage().contains("E3001"), e.getMessage());
    }

    @Test
    void fileNamesGiveAccountDateTellerSerialAndAmount() {
        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo("GZRCB_DC", "/bak/" + A + "_2024-05-01_GY1_12.50.pdf");
        assertEquals(A + "|2024-05-01|GY1|12.50", String.join("|", info.getAccNo(), info.getDate().toString(), info.getReceiptNo(), info.getAmount()));
    }
}
