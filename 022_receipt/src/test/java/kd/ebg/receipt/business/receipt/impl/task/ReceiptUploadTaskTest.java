package kd.ebg.receipt.business.receipt.impl.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.business.receipt.schedule.ReceiptUploadScheduleJob;
import stubs.attach.AttachStandIn;

/**
 * Receipt upload of one finished task with one downloaded receipt over HTTP to the attachment API (its
 * stand-in on the laid-out sample data): a failed upload is submitted again by the upload schedule job;
 * retries end at the upload redo setting, and the task fails with them.
 */
class ReceiptUploadTaskTest {

    /**
     * Yesterday's date, used for the stored trans_date, the request date and the expected
     * attachment path, so all three agree.
     */
    private static final LocalDate DAY = LocalDate.now().minusDays(1);

    @TempDir
    Path dir;

    /**
     * Written as the receipt file, then compared byte for byte with the copy that lands in
     * attachment storage.
     */
    private final byte[] content = "%PDF-1.4 receipt r1".getBytes(StandardCharsets.UTF_8);

    @AfterEach
    void clean() {
        // The redo cap is a JVM-wide property; clearing it keeps the second test's cap of one out
        // of other tests.
        System.clearProperty("receipt.upload.redo");
    }

    /** Tenant "tu": upload settings (API on the port), bank version, login, account, a FINISH task (not uploaded) and its detail. */
    private void store(int apiPort) throws Exception {
        // The parent directory is created first, because Files.write does not create missing
        // directories.
        File receipt = dir.resolve("download/A1_r1.pdf").toFile();
        receipt.getParentFile().mkdirs();
        Files.write(receipt.toPath(), content);
        String t = "'custom_id':'tu'";
        // Shared by the task row and the detail row: @ref entries point at the version, login and
        // account rows by id, followed by the date and the tenant.
        String refs = "'bank_version':{'@ref':'aqap_bd_bankversion','id':2},'bank_login':{'@ref':'aqap_bd_banklogin','id':3},"
                + "'acc_no':{'@ref':'aqap_bd_bankacnt','id':11},'trans_date':'" + DAY + "'," + t;
        // Task 20 is stored at status 10 with upload_flag 1 and upload_num 0. Detail 31 is stored
        // matched, with upload_flag "0" and upload_redo 0, and points at the file. The literal
        // uses single quotes that are turned into double quotes at load, so no value may contain a
        // quote. Backslashes in the file path become slashes so they are not read as JSON escapes.
        // cosmicApiUrl carries the port under test.
        String json = "{'context':{'tenantId':'tu','accountId':'1001'},'entities':{"
                + "'aqap_object_properties':[" + property(1, "system", "not_payment_allow", "true") + ","
                + property(2, "receipt", "isUseOpenApi", "false") + ","
                + property(3, "receipt", "cosmicApiUrl", "http://127.0.0.1:" + apiPort) + ","
                + property(4, "receipt", "appSecuretCangqiong", "ebg_receipt_secret") + ","
                + property(5, "receipt", "cosmic_account_id", "1001") + ","
                + property(6, "receipt", "userCangqiong", "administrator") + ","
                + property(7, "receipt", "appIdCangqiong", "ebg_receipt") + "],"
                + "'aqap_bd_bankversion':[{'id':2,'number':'UP_DC','enable':'1'," + t + "}],"
                + "'aqap_bd_banklogin':[{'id':3,'number':'UP_DC-1','bank_version_id':'UP_DC','enable':'1','is_deleted':'0'," + t + "}],"
                + "'aqap_bd_bankacnt':[{'id':11,'number':'A1','bank_version_id':'UP_DC','bank_login_id':'UP_DC-1','enable':'1','has_receipt':true," + t + "}],"
                + "'receipt_download_task':[{'id':20,'status':10,'upload_flag':1,'upload_num':0,'receipt_num':1," + refs + "}],"
                + "'receipt_detail':[{'id':31,'refid':'20','status':'10','upload_flag':'0','upload_redo':0,'match_flag':'1',"
                + "'file_name':'A1_r1.pdf','bank_file_path':'" + receipt.getAbsolutePath().replace('\\', '/') + "'," + refs + "}]}}";
        BankRunFixture.load(dir, json.replace('\'', '"'), "tu");
    }

    /**
     * One aqap_object_properties row for tenant tu under object_id common_business; the key and
     * value are inserted without escaping.
     */
    private static String property(long id, String objectName, String key, String value) {
        return "{'id':" + id + ",'object_name':'" + objectName + "','object_id':'common_business','custom_id':'tu','attr_key':'"
                + key + "','attr_value':'" + value + "'}";
    }

    /** The upload task as DownLoadTask.upload() builds it. */
    private static void runUploadTask() {
        // The request date is in basic ISO form (yyyyMMdd), while the stored trans_date uses the
        // ISO form with dashes.
        ReceiptHandlerRequest request = new ReceiptHandlerRequest();
        request.setType(HandlerType.UPLOAD.getName());
        request.setBankVersion("UP_DC");
        request.setBankLoginId("UP_DC-1");
        request.setCustomId("tu");
        request.setAccNo("A1");
        request.setTaskId(20L);
        request.setTransDate(DAY.format(DateTimeFormatter.BASIC_ISO_DATE));
        TaskFactory.getTask(request).run();
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static String attachmentPath() {
        // Expected storage key: tenant, account id 1001, the yyyyMM month of DAY, the entity and
        // account, then the yyyyMMdd day and the file name.
        return "tu/1001/" + DAY.format(DateTimeFormatter.ofPattern("yyyyMM")) + "/receipt/receipt_detail/A1/attachments/"
                + DAY.format(DateTimeFormatter.BASIC_ISO_DATE) + "/A1_r1.pdf";
    }

    /**
     * Port 0 lets the OS pick a free port. The socket is closed on return, so a later connection
     * to that port is normally refused.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void failedHttpUploadIsSubmittedAgainByTheUploadScheduleOnceTheApiIsBack() throws Exception {
        int port = AttachStandIn.PORT;
        store(port);
        runUploadTask();
        DynamicObject detail = load("receipt_detail", 31L);
        assertEquals("0", detail.getString("upload_flag"));
        assertEquals(1, detail.getInt("upload_redo"));
        assertTrue(detail.getString("upload_exp_msg").contains("127.0.0.1:" + port), detail.getString("upload_exp_msg"));
        assertEquals(1, load("receipt_download_task", 20L).getInt("upload_flag"));

        BankRunFixture.sampleData(dir, new AttachStandIn());
        BankRunFixture.tick(new ReceiptUploadScheduleJob(), new HashMap<>());

        detail = load("receipt_detail", 31L);
        assertEquals("2", detail.getString("upload_flag"));
        assertEquals("receipt_detail/" + attachmentPath(), detail.getString("upload_file_name"));
        // The stored key is resolved under data/attach in the temporary directory, and the bytes
        // there must equal content.
        assertArrayEquals(content, Files.readAllBytes(dir.resolve("data/attach").resolve(detail.getString("upload_file_name"))));
        assertEquals(3, load("receipt_download_task", 20L).getInt("upload_flag"));
        assertEquals(1, load("receipt_download_task", 20L).getInt("upload_num"));
    }

    @Test
    void uploadFailsForGoodAtTheRedoSetting() throws Exception {
        // With the cap set to 1, the first run fails and leaves flag "0". The second run fails
        // with upload_redo already at 1, so the detail is marked "3" and the task flag becomes 4.
        store(freePort());
        System.setProperty("receipt.upload.redo", "1");
        runUploadTask();
        assertEquals("0", load("receipt_detail", 31L).getString("upload_flag"));
        runUploadTask();
        DynamicObject detail = load("receipt_detail", 31L);
        assertEquals("3", detail.getString("upload_flag"));
        assertEquals(1, detail.getInt("upload_redo"));
        assertEquals(4, load("receipt_download_task", 20L).getInt("upload_flag"));
    }
}
