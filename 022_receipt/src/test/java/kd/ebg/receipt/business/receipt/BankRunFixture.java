package kd.ebg.receipt.business.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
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

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.Layout;
import stubs.StandIn;

/**
 * Test fixture of the receipt runs, shared with the bank modules as this module's test-jar: the sample data laid
 * out, stand-ins started on it, a tenant in the stand-in store with the request
 * context, schedule ticks until a condition holds, and the task and receipt rows they leave.
 */
public final class BankRunFixture {

    public static final String TENANT = "ebg_tenant";
    public static final LocalDate D1 = LocalDate.now().minusDays(1);
    /** Yesterday, yyyyMMdd. */
    public static final String D1S = D1.format(DateTimeFormatter.BASIC_ISO_DATE);

    private BankRunFixture() {
    }

    // ------------------------------------------------------------------ data and stand-ins

    /** Lays the sample data (stubs/data, dates put in) out into dir/data and starts the stand-ins on it; returns that folder. */
    public static File sampleData(Path dir, StandIn... standIns) throws Exception {
        File data = dir.resolve("data").toFile();
        Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
        for (StandIn standIn : standIns) {
            standIn.start(data);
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
     * The laid-out sample tenant's common rows (ids up to 999) and those of bank module n (ids n000-n999) in the
     * store, and all rows of the entities named to keep; with unknownAcc, a copy of the bank's second account
     * under that number (id n999), one the bank does not know.
     */
    public static void sampleStore(Path dir, int bank, String unknownAcc, String... keep) throws Exception {
        store(dir, sample(dir, bank, unknownAcc, keep));
    }

    /** The rows {@link #sampleStore} loads. */
    public static JSONObject sample(Path dir, int bank, String unknownAcc, String... keep) throws Exception {
        JSONObject root = JSON.parseObject(read(dir.resolve("data/tenant.json")), Feature.OrderedField, Feature.DisableSpecialKeyDetect);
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

    /**
     * The store's JSON written to dir/tenant.json and loaded; user.dir the folder, attachments under its files/,
     * the request context of the sample tenant, no bank context.
     */
    public static void store(Path dir, JSONObject root) throws Exception {
        System.setProperty("user.dir", dir.toAbsolutePath().toString());
        System.setProperty("ebg.files", dir.resolve("files").toAbsolutePath().toString());
        load(dir, JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect), TENANT);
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

    /** Checks the version's task of the account finished with n receipts matched; returns their file names, sorted. */
    public static List<String> assertFinished(String version, String accNo, int n) {
        DownloadListTask task = tasks(version).get(accNo);
        assertEquals(TaskStatus.FINISH.getId(), task.getStatus().intValue(), task.getExpmsg());
        assertEquals(n, task.getMatchNum().intValue());
        return names(receipts(task.getId()));
    }

    public static void assertContains(String text, String part) {
        assertTrue(text != null && text.contains(part), text);
    }
}
