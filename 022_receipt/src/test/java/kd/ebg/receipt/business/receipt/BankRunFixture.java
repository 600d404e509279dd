package kd.ebg.receipt.business.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.io.ByteStreams;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.Layout;
import stubs.StandIn;

/**
 * Test fixture of the receipt runs, shared with the bank modules as this module's test-jar: the sample data laid
 * out or a bank's own data written, stand-ins started on it, a tenant in the stand-in store with the request
 * context, schedule ticks until a condition holds, and the task and receipt rows they leave.
 */
public final class BankRunFixture {

    public static final String TENANT = "ebg_tenant";
    public static final LocalDate D1 = LocalDate.now().minusDays(1);
    /** Yesterday, yyyyMMdd. */
    public static final String D1S = D1.format(DateTimeFormatter.BASIC_ISO_DATE);

    private static final Map<String, Path> BANK_DATA = new HashMap<>();

    private BankRunFixture() {
    }

    /** Fills a data folder. */
    public interface Fill {
        void into(Path data) throws Exception;
    }

    // ------------------------------------------------------------------ data and stand-ins

    /** Lays the sample data (stubs/data, dates put in) out into dir/data; returns that folder. */
    public static File layOut(Path dir) throws Exception {
        File data = dir.resolve("data").toFile();
        Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
        return data;
    }

    /** Lays the sample data out into dir/data and starts the stand-ins on it; returns that folder. */
    public static File sampleData(Path dir, StandIn... standIns) throws Exception {
        return start(layOut(dir), standIns);
    }

    public static File start(File data, StandIn... standIns) throws Exception {
        for (StandIn standIn : standIns) {
            standIn.start(data);
        }
        return data;
    }

    /**
     * Once per test JVM and name: a new folder whose data/ the fill writes (a bank's own files), with the
     * stand-ins started on it; returns data/.
     */
    public static synchronized Path bankData(String name, Fill fill, StandIn... standIns) throws Exception {
        Path data = BANK_DATA.get(name);
        if (data == null) {
            data = Files.createTempDirectory(name).resolve("data");
            Files.createDirectories(data);
            fill.into(data);
            start(data.toFile(), standIns);
            BANK_DATA.put(name, data);
        }
        return data;
    }

    /** Writes the text (UTF-8), making the folders. */
    public static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ store and context

    /**
     * The laid-out sample tenant (dir/data/tenant.json) whole in the store, as the host runs it: user.dir the
     * folder, the non-payment switch on.
     */
    public static void hostStore(Path dir) throws Exception {
        System.setProperty("user.dir", dir.toString());
        System.setProperty("not_payment_allow", "true");
        DataStore.get().load(dir.resolve("data/tenant.json").toFile());
    }

    /**
     * The laid-out sample tenant's common rows (ids up to 999) and those of bank module n (ids n000-n999) in the
     * store, and all rows of the entities named to keep; with unknownAcc, a copy of the bank's second account
     * under that number (id n999), one the bank does not know.
     */
    public static void sampleStore(Path dir, int bank, String unknownAcc, String... keep) throws Exception {
        store(dir, sample(dir, bank, unknownAcc, keep));
    }

    /** The rows {@link #sampleStore} loads. */
    public static JSONObject sample(Path dir, int bank, String unknownAcc, String... keep) throws Exception {
        JSONObject root = parse(read(dir.resolve("data/tenant.json")));
        JSONObject entities = root.getJSONObject("entities");
        for (String entity : entities.keySet()) {
            if (!Arrays.asList(keep).contains(entity)) {
                entities.getJSONArray(entity).removeIf(o -> ((JSONObject) o).getLongValue("id") / 1000 != bank
                        && ((JSONObject) o).getLongValue("id") > 999);
            }
        }
        if (unknownAcc != null) {
            JSONObject unknown = (JSONObject) entities.getJSONArray("aqap_bd_bankacnt").getJSONObject(1).clone();
            unknown.put("id", bank * 1000 + 999);
            unknown.put("number", unknownAcc);
            entities.getJSONArray("aqap_bd_bankacnt").add(unknown);
        }
        return root;
    }

    /**
     * A tenant resource of the test's classpath ("@Dn@" / "@Dn-@" = n days ago) in the store, with extra
     * records (see {@link #add}).
     */
    public static void resourceStore(Path dir, String resource, String... extra) throws Exception {
        String json;
        try (InputStream in = BankRunFixture.class.getResourceAsStream(resource)) {
            json = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
        for (int n = 0; n <= 9; n++) {
            LocalDate d = LocalDate.now().minusDays(n);
            json = json.replace("@D" + n + "-@", d.toString()).replace("@D" + n + "@", d.format(DateTimeFormatter.BASIC_ISO_DATE));
        }
        if (extra.length == 0) {
            store(dir, json);
        } else {
            store(dir, add(parse(json), extra));
        }
    }

    /** Adds records to the store's JSON, each "entity|{json record}". */
    public static JSONObject add(JSONObject root, String... records) {
        JSONObject entities = root.getJSONObject("entities");
        for (String record : records) {
            String entity = record.substring(0, record.indexOf('|'));
            if (!entities.containsKey(entity)) {
                entities.put(entity, new JSONArray());
            }
            entities.getJSONArray(entity).add(JSON.parseObject(record.substring(entity.length() + 1), Feature.DisableSpecialKeyDetect));
        }
        return root;
    }

    public static void store(Path dir, JSONObject root) throws Exception {
        store(dir, JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * The store's JSON written to dir/tenant.json and loaded; user.dir the folder, attachments under its files/,
     * the request context of the sample tenant, no bank context.
     */
    public static void store(Path dir, String json) throws Exception {
        System.setProperty("user.dir", dir.toAbsolutePath().toString());
        System.setProperty("ebg.files", dir.resolve("files").toAbsolutePath().toString());
        load(dir, json, TENANT);
    }

    /** The store's JSON written to dir/tenant.json and loaded, with the request context of the tenant. */
    public static void load(Path dir, String json, String tenant) throws Exception {
        Path file = dir.resolve("tenant.json");
        write(file, json);
        DataStore.get().load(file.toFile());
        context(tenant);
    }

    /** The request context of the tenant (account 1001, org 100000), no bank context. */
    public static void context(String tenant) {
        RequestContext rc = new RequestContext();
        rc.setTenantId(tenant);
        rc.setAccountId("1001");
        rc.setOrgId(100000L);
        RequestContext.set(rc);
        EBContext.destroy();
    }

    /** The bank context a task of the version's first login (VERSION-1) works in. */
    public static void bankContext(String version) {
        EBContext.setContext(EBContext.builder().customID(RequestContext.get().getTenantId()).bankVersionID(version)
                .bankLoginID(version + "-1").build());
        EBContext.initParameter();
    }

    private static JSONObject parse(String json) {
        return JSON.parseObject(json, Feature.OrderedField, Feature.DisableSpecialKeyDetect);
    }

    /** A store record: id, then key, value, ... */
    public static JSONObject record(long id, Object... kv) {
        JSONObject o = new JSONObject(true).fluentPut("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A reference to another entity's record. */
    public static JSONObject ref(String entity, long id) {
        return new JSONObject(true).fluentPut("@ref", entity).fluentPut("id", id);
    }

    // ------------------------------------------------------------------ runs

    /** One schedule tick: the job as the platform runs it, then its pool work done. */
    public static void tick(AbstractTask job, Map<String, Object> params) throws Exception {
        job.execute(RequestContext.get(), params);
        assertTrue(ThreadPools.awaitAll(60000L), "task pools still busy");
    }

    /**
     * Schedule ticks of the job until done(ticks run) holds or bound ticks have run: the create stage works in
     * the pool, so each later stage may come a tick later.
     */
    public static void runUntil(Supplier<? extends AbstractTask> job, Map<String, Object> params, int bound, IntPredicate done)
            throws Exception {
        for (int n = 0; n < bound && !done.test(n); n++) {
            tick(job.get(), params);
        }
    }

    /** Receipt schedule ticks restricted to the bank version (execute_bank_version) until done or bound. */
    public static void runUntil(String version, int bound, IntPredicate done) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", version);
        runUntil(ReceiptScheduleJob::new, params, bound, done);
    }

    /** A fixed number of receipt schedule ticks of the bank version. */
    public static void ticks(String version, int n) throws Exception {
        runUntil(version, n, t -> false);
    }

    // ------------------------------------------------------------------ tasks and receipts

    /** The version's download tasks of the request's tenant. */
    public static List<DownloadListTask> taskList(String version) {
        return SpringContextUtil.getBean(DownloadTaskService.class)
                .findByCustomIdAndStatusListAndBankVersion(RequestContext.get().getTenantId(), null, version);
    }

    /** The version's download tasks by account number. */
    public static Map<String, DownloadListTask> tasks(String version) {
        return taskList(version).stream().collect(Collectors.toMap(DownloadListTask::getAccNo, t -> t));
    }

    public static boolean finished(String version, String accNo) {
        DownloadListTask task = tasks(version).get(accNo);
        return task != null && task.getStatus() == TaskStatus.FINISH.getId();
    }

    public static List<DownloadListDetail> receipts(long taskId) {
        return SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(taskId);
    }

    /** The receipts of the version's task of the account. */
    public static List<DownloadListDetail> receipts(String version, String accNo) {
        return receipts(tasks(version).get(accNo).getId());
    }

    /** The receipts' file names, sorted. */
    public static List<String> names(Collection<DownloadListDetail> receipts) {
        return receipts.stream().map(DownloadListDetail::getFileName).sorted().collect(Collectors.toList());
    }

    /**
     * Checks the task finished with n receipts, all matched and uploaded; returns their file names, sorted.
     */
    public static List<String> assertFinished(DownloadListTask task, int n) {
        assertNotNull(task);
        assertEquals(TaskStatus.FINISH.getId(), task.getStatus().intValue(), task.getExpmsg());
        assertEquals(n, task.getReceiptNum().intValue());
        assertEquals(n, task.getMatchNum().intValue());
        List<DownloadListDetail> receipts = receipts(task.getId());
        for (DownloadListDetail receipt : receipts) {
            assertEquals(MatchStatusEnum.SUCCESS.getId(), receipt.getMatchFlag().intValue(), receipt.getDetailNo());
            assertEquals(UploadStatusEnum.UPLOAD_SUCCESS.getId(), receipt.getUploadFlag().intValue());
        }
        return names(receipts);
    }

    /** Checks each receipt's file reached the attachment stand-in (data/attach). */
    public static void assertUploaded(File data, Collection<DownloadListDetail> receipts) {
        for (DownloadListDetail r : receipts) {
            assertTrue(new File(new File(data, "attach"), r.getUploadFileName()).isFile(), r.getFileName());
        }
    }

    public static void assertContains(String text, String part) {
        assertTrue(text != null && text.contains(part), text);
    }

    /** The entity's rows (receipt_download_task, receipt_detail, ...) of the account number. */
    public static DynamicObjectCollection rows(String entity, String fields, String accNo) {
        return QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("acc_no.number", "=", accNo)});
    }

    public static DynamicObject row(String entity, String fields, String accNo) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("acc_no.number", "=", accNo)});
    }

    /** The account's task is downloaded or further on. */
    public static boolean downloaded(String accNo) {
        return row("receipt_download_task", "status", accNo).getInt("status") >= TaskStatus.DOWNLOADED.getId();
    }

    /** The account's receipt_detail file names, sorted, each checked to have its saved file. */
    public static List<String> savedNames(String accNo) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : rows("receipt_detail", "file_name,bank_file_path", accNo)) {
            names.add(row.getString("file_name"));
            assertTrue(new File(row.getString("bank_file_path")).length() > 0, row.getString("bank_file_path"));
        }
        Collections.sort(names);
        return names;
    }
}
