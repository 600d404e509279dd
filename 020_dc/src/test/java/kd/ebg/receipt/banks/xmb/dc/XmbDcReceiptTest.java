package kd.ebg.receipt.banks.xmb.dc;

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

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.banks.xmb.dc.service.receipt.XmbDcFileParser;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.Layout;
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
        File data = dir.resolve("data").toFile();
        Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
        new SftpStandIn().start(data);
        new FrontProxyStandIn().start(data);
        new AttachStandIn().start(data);
    }

    /** The sample tenant's common settings and rows of this bank (ids 20000-20999). */
    @BeforeEach
    void store() throws Exception {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("data/tenant.json")), StandardCharsets.UTF_8),
                Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        JSONObject entities = root.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            entities.getJSONArray(entity).removeIf(o -> ((JSONObject) o).getLongValue("id") / 1000 != 20 && ((JSONObject) o).getLongValue("id") > 999);
        }
        File file = dir.resolve("tenant.json").toFile();
        Files.write(file.toPath(), root.toJSONString().getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file);
        RequestContext rc = new RequestContext();
        rc.setTenantId("ebg_tenant");
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.destroy();
        System.setProperty("user.dir", dir.toString());
    }

    static Map<String, DownloadListTask> tasks() {
        return SpringContextUtil.getBean(DownloadTaskService.class).findByCustomIdAndStatusListAndBankVersion("ebg_tenant", null, "XMB_DC")
                .stream().collect(Collectors.toMap(DownloadListTask::getAccNo, t -> t));
    }

    static String receipts(String accNo) {
        List<DownloadListDetail> receipts = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(tasks().get(accNo).getId());
        for (DownloadListDetail r : receipts) {
            assertTrue(Files.isRegularFile(dir.resolve("data/attach").resolve(r.getUploadFileName())), r.getFileName());
        }
        String d = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        return receipts.stream().map(r -> r.getFileName().replace(accNo + "_", "").replace("_" + d + "_XM" + d, "_")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void receiptRunTakesPdfFilesOverSftpAndTheZipOverTheProxy() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", "XMB_DC");
        for (int i = 0; i < 5; i++) {
            new ReceiptScheduleJob().execute(RequestContext.get(), params);
            assertTrue(ThreadPools.awaitAll(60000L));
        }
        // pdf mode: the account's folder of the day
        assertEquals("6222020000001111_0001_C_5000.00.pdf,6222020000002222_0002_D_1250.30.pdf,6222020000003333_0003_D_88.pdf",
                receipts("8101200000000001"));
        // zip mode: the day's zip holds both accounts' files; only this account's are its receipts
        assertEquals("6222020000004444_0011_C_20000.00.pdf,6222020000005555_0012_D_310.50.pdf", receipts("8101200000000003"));
        assertEquals(TaskStatus.FINISH.getId(), tasks().get("8101200000000003").getStatus().intValue());
        assertEquals(3, tasks().get("8101200000000001").getMatchNum().intValue());
        assertEquals(2, tasks().get("8101200000000003").getMatchNum().intValue());
        // nothing for the account in the zip: the task records the empty list
        assertTrue(tasks().get("8101200000000004").getExpmsg().contains("列表为空"), tasks().get("8101200000000004").getExpmsg());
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
