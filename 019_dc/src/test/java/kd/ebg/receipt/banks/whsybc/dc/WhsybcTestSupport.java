package kd.ebg.receipt.banks.whsybc.dc;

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
import stubs.bank.Bank019StandIn;

/**
 * Test support: the WHSYBC stand-in (bank 18190, signing 18191) started once per test JVM on its own data
 * folder (customer WH0001/02/OP002, account A with three receipts yesterday, two a page; account B with
 * none), and the store of resource whsybc-tenant.json (version WHSYBC_DC, login WHSYBC_DC-1, accounts A, B and one
 * the bank does not know).
 */
final class WhsybcTestSupport {

    static final String TENANT = "ebg_tenant";
    static final String VERSION = "WHSYBC_DC";
    static final String ACC_A = "6230019000000001";
    static final String ACC_UNKNOWN = "6230019000000009";
    static final String DAY = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);

    static Path root;

    private WhsybcTestSupport() {
    }

    static synchronized void start() throws Exception {
        if (root != null) {
            return;
        }
        root = Files.createTempDirectory("whsybc");
        Path bank = root.resolve("data/banks/019");
        Files.createDirectories(bank.resolve("files"));
        write(bank.resolve("bank.properties"), "cstNo=WH0001\nuserId=02\nuserNo=OP002\npageSize=2\n");
        write(bank.resolve("accounts.txt"), ACC_A + "\n6230019000000002\n");
        StringBuilder receipts = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            receipts.append(ACC_A).append('|').append(DAY).append("|WH").append(DAY).append("000").append(i)
                    .append('|').append(i).append("00.00|1|DL").append(i).append("|01|T001|P1|01|r").append(i).append(".pdf\n");
            write(bank.resolve("files/r" + i + ".pdf"), "%PDF-1.4 receipt " + i);
        }
        write(bank.resolve("receipts.txt"), receipts.toString());
        new Bank019StandIn().start(root.resolve("data").toFile());
    }

    /** Loads whsybc-tenant.json ("@D1@" / "@D1-@" = yesterday) as the request's tenant; files under a new folder. */
    static void tenant() throws Exception {
        String json;
        try (InputStream in = WhsybcTestSupport.class.getResourceAsStream("/whsybc-tenant.json")) {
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

    /** One schedule tick of the receipt run restricted to WHSYBC_DC; waits for the work it submitted. */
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
