package kd.ebg.receipt.banks.cdb.ccip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.bank.Bank007StandIn;

/**
 * Test support: the CDB stand-in (ports 18070/18071) started once per test JVM on its own data folder
 * (customer CDB0070001/OP007, account A with three receipts yesterday, two a page; account B with none), and
 * the store of resource cdb-tenant.json (version CDB_CCIP, login CDB_CCIP-1, accounts A, B and one the bank
 * does not know).
 */
final class CdbTestSupport {

    static final String TENANT = "ebg_tenant";
    static final String VERSION = "CDB_CCIP";
    static final String LOGIN = "CDB_CCIP-1";
    static final String ACC_A = "9100070000000001";
    static final String ACC_UNKNOWN = "9100070000000009";
    static final String DAY = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);

    static Path root;

    private CdbTestSupport() {
    }

    static synchronized void start() throws Exception {
        if (root != null) {
            return;
        }
        root = Files.createTempDirectory("cdb");
        Path bank = root.resolve("data/banks/007");
        Files.createDirectories(bank.resolve("files"));
        write(bank.resolve("bank.properties"), "pageSize=2\n");
        write(bank.resolve("users.txt"), "CDB0070001|OP007\n");
        write(bank.resolve("accounts.txt"), ACC_A + "|CDB0070001\n9100070000000002|CDB0070001\n");
        StringBuilder receipts = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            receipts.append(ACC_A).append('|').append(DAY).append("|CD").append(DAY).append("000").append(i)
                    .append("|V").append(DAY).append('0').append(i).append(i == 1 ? "|贷|" : "|借|").append(i)
                    .append("00.00|622848000000007").append(i).append("|r").append(i).append(".pdf\n");
            write(bank.resolve("files/r" + i + ".pdf"), "%PDF-1.4 receipt " + i);
        }
        write(bank.resolve("receipts.txt"), receipts.toString());
        new Bank007StandIn().start(root.resolve("data").toFile());
    }

    /** Loads cdb-tenant.json ("@D1@" / "@D1-@" = yesterday) as the request's tenant; files under a new folder. */
    static void tenant() throws Exception {
        String json;
        try (InputStream in = CdbTestSupport.class.getResourceAsStream("/cdb-tenant.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            json = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        json = json.replace("@D1@", DAY).replace("@D1-@", LocalDate.now().minusDays(1).toString());
        Path dir = Files.createTempDirectory(root, "run");
        Path file = dir.resolve("tenant.json");
        write(file, json);
        DataStore.get().load(file.toFile());
        System.setProperty("user.dir", dir.toString());
        System.setProperty("ebg.files", dir.resolve("files").toString());
        RequestContext rc = new RequestContext();
        rc.setTenantId(TENANT);
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.destroy();
    }

    /** The request context a task of the login works in. */
    static void bankContext() {
        EBContext.setContext(EBContext.builder().customID(TENANT).bankLoginID(LOGIN).bankVersionID(VERSION)
                .bizName("receipt").build());
        EBContext.initParameter();
    }

    /** One schedule tick of the receipt run restricted to CDB_CCIP; waits for the work it submitted. */
    static void run() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", VERSION);
        new ReceiptScheduleJob().execute(RequestContext.get(), params);
        assertTrue(ThreadPools.awaitAll(60_000L), "task pools still busy");
    }

    static DownloadListTask task(String accNo) {
        List<DownloadListTask> tasks = SpringContextUtil.getBean(DownloadTaskService.class)
                .findByCustomIdAndStatusListAndBankVersion(TENANT, null, VERSION);
        for (DownloadListTask task : tasks) {
            if (accNo.equals(task.getAccNo())) {
                return task;
            }
        }
        return null;
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
