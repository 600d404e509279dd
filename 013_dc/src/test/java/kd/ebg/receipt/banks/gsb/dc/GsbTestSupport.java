package kd.ebg.receipt.banks.gsb.dc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.bos.threads.ThreadPools;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.schedule.ReceiptScheduleJob;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import stubs.bank.Bank013StandIn;
import stubs.proxy.FrontProxyStandIn;

/**
 * Test support: the GSB stand-in (18130) and the front-machine proxy (17001) started once per test JVM on
 * their own data folder (password gsb0013, account A with three bills yesterday, account B with none; the bank
 * places the files under proxy/gsb/&lt;date&gt;), and the store of resource gsb-tenant.json (version GSB_DC,
 * login GSB_DC-1 taking files from the proxy, accounts A, B and one the bank does not know).
 */
final class GsbTestSupport {

    static final String TENANT = "ebg_tenant";
    static final String VERSION = "GSB_DC";
    static final String ACC_A = "6230013000000001";
    static final String ACC_UNKNOWN = "6230013000000009";
    static final String DAY = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);

    static Path root;

    private GsbTestSupport() {
    }

    static synchronized void start() throws Exception {
        if (root != null) {
            return;
        }
        root = Files.createTempDirectory("gsb");
        Path bank = root.resolve("data/banks/013");
        Files.createDirectories(bank.resolve("files"));
        write(bank.resolve("bank.properties"), "userPassword=gsb0013\nfilePath=/gsb\n");
        write(bank.resolve("accounts.txt"), ACC_A + "|01\n6230013000000002|01\n");
        StringBuilder bills = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            bills.append(ACC_A).append('|').append(DAY).append("|GS").append(DAY).append("00000").append(i)
                    .append('|').append(i).append("00.00|C|62226000000").append(i).append("|Peer ").append(i)
                    .append("|r").append(i).append(".pdf\n");
            write(bank.resolve("files/r" + i + ".pdf"), "%PDF-1.4 receipt " + i);
        }
        write(bank.resolve("bills.txt"), bills.toString());
        new Bank013StandIn().start(root.resolve("data").toFile());
        new FrontProxyStandIn().start(root.resolve("data").toFile());
    }

    /** Loads gsb-tenant.json ("@D1@" / "@D1-@" = yesterday) as the request's tenant; files under a new folder. */
    static void tenant() throws Exception {
        String json;
        try (InputStream in = GsbTestSupport.class.getResourceAsStream("/gsb-tenant.json")) {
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
        EBContext.setContext(EBContext.builder().customID(TENANT).bankLoginID(VERSION + "-1").bankVersionID(VERSION)
                .bizName("receipt").build());
        EBContext.initParameter();
    }

    /** One schedule tick of the receipt run restricted to GSB_DC; waits for the work it submitted. */
    static void run() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("execute_bank_version", VERSION);
        new ReceiptScheduleJob().execute(RequestContext.get(), params);
        assertTrue(ThreadPools.awaitAll(60_000L), "task pools still busy");
    }

    static DownloadListTask task(String accNo) {
        for (DownloadListTask task : SpringContextUtil.getBean(DownloadTaskService.class)
                .findByCustomIdAndStatusListAndBankVersion(TENANT, null, VERSION)) {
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
