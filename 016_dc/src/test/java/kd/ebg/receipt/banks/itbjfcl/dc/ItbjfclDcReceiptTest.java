package kd.ebg.receipt.banks.itbjfcl.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import stubs.bank.Bank016StandIn;
import stubs.sftp.SftpStandIn;

/**
 * ITBJFCL_DC against its front-end stand-in (details in pages of two) and the SFTP stand-in holding the
 * files, on the laid-out sample data; the store holds the sample tenant's rows of this bank.
 */
class ItbjfclDcReceiptTest {

    static final String INNER = "1001600000000001";
    static final String OTHER = "1001600000000002";
    static final String UNKNOWN = "1001600000000009";

    @TempDir
    static Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        File data = dir.resolve("data").toFile();
        Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
        new Bank016StandIn().start(data);
        new SftpStandIn().start(data);
        new AttachStandIn().start(data);
    }

    /** The sample tenant's common settings and rows of this bank (ids 16000-16999), plus an account unknown to the bank. */
    @BeforeEach
    void store() throws Exception {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("data/tenant.json")), StandardCharsets.UTF_8),
                Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        JSONObject entities = root.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            entities.getJSONArray(entity).removeIf(o -> ((JSONObject) o).getLongValue("id") / 1000 != 16 && ((JSONObject) o).getLongValue("id") > 999);
        }
        JSONObject unknown = (JSONObject) entities.getJSONArray("aqap_bd_bankacnt").getJSONObject(1).clone();
        unknown.put("id", 16999);
        unknown.put("number", UNKNOWN);
        entities.getJSONArray("aqap_bd_bankacnt").add(unknown);
        File file = dir.resolve("tenant.json").toFile();
        Files.write(file.toPath(), JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file);
        RequestContext rc = new RequestContext();
        rc.setTenantId("ebg_tenant");
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.destroy();
        System.setProperty("user.dir", dir.toString());
    }

    static Map<String, DownloadListTask> tasks() {
        return SpringContextUtil.getBean(DownloadTaskService.class).findByCustomIdAndStatusListAndBankVersion("ebg_tenant", null, "ITBJFCL_DC")
                .stream().collect(Collectors.toMap(DownloadListTask::getAccNo, t -> t));
    }

    @Test
    void receiptRunPagesThroughTheDetailsTakesTheFilesAndRecordsTheBanksError() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "ITBJFCL_DC");
        for (int i = 0; i < 5; i++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000L));
        }
        // three details in two pages, asked as an inner account (the bank refuses another query type)
        String d = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        DownloadListTask inner = tasks().get(INNER);
        List<DownloadListDetail> receipts = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(inner.getId());
        assertEquals(String.format("%1$s_CP_%2$s_CP_IT%2$s0001.pdf,%1$s_CP_%2$s_CP_IT%2$s0002.pdf,%1$s_CP_%2$s_CP_IT%2$s0003.pdf", INNER, d),
                receipts.stream().map(DownloadListDetail::getFileName).sorted().collect(Collectors.joining(",")));
        for (DownloadListDetail r : receipts) {
            assertTrue(Files.isRegularFile(dir.resolve("data/attach").resolve(r.getUploadFileName())), r.getFileName());
        }
        assertEquals(TaskStatus.FINISH.getId(), inner.getStatus().intValue());
        assertEquals(3, inner.getMatchNum().intValue());
        // no transactions that day; unknown account (ProcessCode 1001): both end as the task's error
        assertTrue(tasks().get(OTHER).getExpmsg().contains("没有交易流水"), tasks().get(OTHER).getExpmsg());
        assertTrue(tasks().get(UNKNOWN).getExpmsg().contains("1001"), tasks().get(UNKNOWN).getExpmsg());
    }

    @Test
    void fileNamesGiveAccountDateAndReceiptNumber() {
        IFileInfo info = SpringContextUtil.getBean(FileParserRegister.class).getFileInfo("ITBJFCL_DC", "/bak/" + INNER + "_CP_20240501_CP_IT1.pdf");
        assertEquals(INNER, info.getAccNo());
        // the date is the second part, not the account
        assertEquals(LocalDate.of(2024, 5, 1), info.getDate());
        assertEquals("IT1", info.getReceiptNo());
    }
}
