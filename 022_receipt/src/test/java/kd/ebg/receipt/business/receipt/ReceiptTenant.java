package kd.ebg.receipt.business.receipt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Test tenant "t1" of the 022 tests: receipt-tenant.json ("@Dn-@" / "@Dn@" = n days ago) in the
 * stand-in store, the receipt folders and attachments under the test's folder.
 */
public final class ReceiptTenant {

    private ReceiptTenant() {
    }

    public static void load(Path dir) throws IOException {
        load(dir, new String[0]);
    }

    /**
     * With extra records, each "entity|{json record}" (see {@link #task} and {@link #receipt}).
     */
    public static void load(Path dir, String... extra) throws IOException {
        String json;
        try (InputStream in = ReceiptTenant.class.getResourceAsStream("/receipt-tenant.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            json = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        JSONObject root = JSON.parseObject(json, Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        for (String record : extra) {
            String entity = record.substring(0, record.indexOf('|'));
            JSONObject entities = root.getJSONObject("entities");
            if (!entities.containsKey(entity)) {
                entities.put(entity, new JSONArray());
            }
            entities.getJSONArray(entity).add(JSON.parseObject(record.substring(entity.length() + 1), Feature.DisableSpecialKeyDetect));
        }
        json = JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect);
        for (int n = 0; n <= 9; n++) {
            LocalDate d = LocalDate.now().minusDays(n);
            json = json.replace("@D" + n + "-@", d.toString()).replace("@D" + n + "@", d.format(DateTimeFormatter.BASIC_ISO_DATE));
        }
        Path file = dir.resolve("tenant.json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file.toFile());
        System.setProperty("user.dir", dir.toAbsolutePath().toString());
        System.setProperty("ebg.files", dir.resolve("files").toAbsolutePath().toString());
        RequestContext rc = new RequestContext();
        rc.setTenantId("t1");
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.destroy();
    }

    private static String ago(int days, int hours) {
        return LocalDateTime.now().minusDays(days).minusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * A receipt_download_task of login TST_DC-1 for account 6001 (account record 40) or 6002 (41),
     * trans date days ago, last changed hours ago.
     */
    public static String task(long id, int account, int status, int redo, int days, int hours) {
        return String.format("receipt_download_task|{\"id\":%d,\"acc_no\":{\"@ref\":\"aqap_bd_bankacnt\",\"id\":%d},"
                + "\"bank_login\":{\"@ref\":\"aqap_bd_banklogin\",\"id\":11},\"bank_version\":{\"@ref\":\"aqap_bd_bankversion\",\"id\":1},"
                + "\"batch_no\":\"B%d\",\"trans_date\":\"%s\",\"status\":\"%d\",\"redo\":\"%d\",\"custom_id\":\"t1\",\"todays_flag\":\"0\","
                + "\"upload_flag\":\"1\",\"modifytime\":\"%s\",\"complete_time\":\"%s\"}",
                id, account, id, LocalDate.now().minusDays(days), status, redo, ago(0, hours), ago(0, hours));
    }

    /** A receipt_detail of the task with its match number, match flag and upload flag. */
    public static String receipt(long id, long taskId, int account, int days, String detailNo, int matchFlag, int uploadFlag) {
        return String.format("receipt_detail|{\"id\":%d,\"refid\":\"%d\",\"acc_no\":{\"@ref\":\"aqap_bd_bankacnt\",\"id\":%d},"
                + "\"bank_login\":{\"@ref\":\"aqap_bd_banklogin\",\"id\":11},\"bank_version\":{\"@ref\":\"aqap_bd_bankversion\",\"id\":1},"
                + "\"file_name\":\"%s.pdf\",\"detail_no\":\"%s\",\"trans_date\":\"%s\",\"status\":\"5\",\"custom_id\":\"t1\","
                + "\"match_flag\":\"%d\",\"upload_flag\":\"%d\",\"upload_redo\":\"0\"}",
                id, taskId, account, detailNo, detailNo, LocalDate.now().minusDays(days), matchFlag, uploadFlag);
    }

    /** A transaction detail of the account (6001 / 6002) of login TST_DC-1. */
    public static String detail(long id, String accNo, int days, String receiptNo) {
        return String.format("aqap_bd_detailinfo|{\"id\":%d,\"acc_no\":\"%s\",\"bank_login_id\":\"TST_DC-1\",\"bank_version_id\":\"TST_DC\","
                + "\"custom_id\":\"t1\",\"trans_date\":\"%s\",\"receipt_no\":\"%s\",\"enable\":\"1\",\"is_key_repeat\":\"0\"}",
                id, accNo, LocalDate.now().minusDays(days), receiptNo);
    }

    /** Runs a schedule task as the platform does and waits for the work it submitted. */
    public static void run(AbstractTask job, Map<String, Object> params) throws Exception {
        job.execute(RequestContext.get(), params);
        assertTrue(ThreadPools.awaitAll(60000L), "task pools still busy");
    }

    public static List<DownloadListTask> tasks(String bankVersion) {
        return SpringContextUtil.getBean(DownloadTaskService.class).findByCustomIdAndStatusListAndBankVersion("t1", null, bankVersion);
    }

    public static List<DownloadListDetail> receipts(long taskId) {
        return SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(taskId);
    }
}
