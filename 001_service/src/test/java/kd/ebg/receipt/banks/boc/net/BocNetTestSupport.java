package kd.ebg.receipt.banks.boc.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.ebg.egf.common.context.EBContext;
import stubs.bank.Bank001StandIn;

/**
 * Test support: the BOC-NET stand-in (port 18010) started once per test JVM on its own data folder
 * (login T1/C1/OP1/pw1, agreement AGR1, account ACC), statements of yesterday's month written on demand,
 * and a store holding version BOC_NET, login BOC_NET-1 (monthly statements) and ACC.
 */
final class BocNetTestSupport {

    static final String TENANT = "ebg_tenant";
    static final String VERSION = "BOC_NET";
    static final String LOGIN = "BOC_NET-1";
    static final String ACC = "10410001000001";
    static final String TOKEN_KEY = "eb_" + TENANT + "_" + LOGIN + "_token";
    static final LocalDate MONTH = LocalDate.now().minusDays(1).withDayOfMonth(1);

    static Path root;
    static Path bank;

    private BocNetTestSupport() {
    }

    static synchronized void start() throws Exception {
        if (root != null) {
            return;
        }
        root = Files.createTempDirectory("bocnet");
        bank = root.resolve("data/banks/001");
        Files.createDirectories(bank.resolve("files"));
        write("bank.properties", "termid=T1\ncustid=C1\ncusopr=OP1\noprpwd=pw1\ncif=CIF1\nconagrno=AGR1\n");
        write("accounts.txt", ACC + "\n");
        System.setProperty("user.dir", root.toString());
        System.setProperty("ebg.files", root.resolve("files").toString());
        System.setProperty("not_payment_allow", "true");
        new Bank001StandIn().start(root.resolve("data").toFile());
    }

    /** n statements in yesterday's month, each with its file. */
    static void statements(int n) throws Exception {
        String day = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            String file = "ST" + i + ".pdf";
            lines.append("ST").append(day).append(i).append('|').append(day).append("|0|").append(file).append('\n');
            Files.write(bank.resolve("files").resolve(file), ("%PDF-1.4 statement " + i).getBytes(StandardCharsets.UTF_8));
        }
        write("statements.txt", lines.toString());
        Files.deleteIfExists(bank.resolve("feedback.txt"));
    }

    /** Loads the store: the login asks for agreement conagrNo; withTask adds a new task (id 1500) of the month. */
    static void tenant(String conagrNo, boolean withTask) throws Exception {
        JSONObject entities = new JSONObject(true);
        entities.put("aqap_object_properties", array(
                row(1, "object_name", "receipt", "object_id", "common_business", "custom_id", TENANT,
                        "attr_key", "isUseOpenApi", "attr_value", "true")));
        entities.put("aqap_bd_bankversion", array(row(1001, "number", VERSION, "name", "BOC NET", "enable", "1",
                "custom_id", TENANT)));
        entities.put("aqap_bd_banklogin", array(row(1002, "number", LOGIN, "bank_version_id", VERSION,
                "group", ref("aqap_bd_bankversion", 1001), "custom_id", TENANT, "enable", "1", "is_deleted", "0")));
        String[][] configs = {{"ebg", "ip", "127.0.0.1"}, {"ebg", "exchangePort", "18010"},
                {"ebg", "exchangeProtocol", "HTTP"}, {"ebg", "timeout", "1"}, {"ebg", "charset", "UTF-8"},
                {"ebg", "termid", "T1"}, {"ebg", "custid", "C1"}, {"ebg", "cusopr", "OP1"}, {"ebg", "oprpwd", "pw1"},
                {"receipt", "isSupportReconciliation", "true"}, {"receipt", "isMonthReconciliation", "true"},
                {"receipt", "conagrNo", conagrNo}};
        JSONArray rows = new JSONArray();
        for (int i = 0; i < configs.length; i++) {
            rows.add(row(1010 + i, "number", LOGIN, "bank_version_id", VERSION, "custom_id", TENANT,
                    "source", configs[i][0], "config_type", "text", "bank_config_id", configs[i][1],
                    "bank_config_value", configs[i][2]));
        }
        entities.put("aqap_bank_login_config", rows);
        entities.put("aqap_bd_bankacnt", array(row(1030, "number", ACC, "name", "BOC account", "custom_id", TENANT,
                "bank_version_id", VERSION, "bank_login_id", LOGIN, "currency", "CNY",
                "group", ref("aqap_bd_bankversion", 1001), "bank_login", ref("aqap_bd_banklogin", 1002),
                "has_receipt", true, "has_reconciliation", true, "enable", "1")));
        if (withTask) {
            entities.put("reconciliation_download_task", array(row(1500, "trans_date", MONTH.toString(),
                    "status", "1", "redo", 0, "upload_flag", "1", "custom_id", TENANT,
                    "bank_login", ref("aqap_bd_banklogin", 1002), "bank_version", ref("aqap_bd_bankversion", 1001))));
        }
        JSONObject store = new JSONObject(true);
        store.put("entities", entities);
        Path file = root.resolve("tenant.json");
        Files.write(file, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file.toFile());
        RequestContext rc = new RequestContext();
        rc.setTenantId(TENANT);
        rc.setAccountId("1001");
        rc.setOrgId(100000L);
        RequestContext.set(rc);
        EBContext.destroy();
    }

    /** The request context a BOC-NET task of the login works in. */
    static void bankContext() {
        EBContext.setContext(EBContext.builder().customID(TENANT).bankLoginID(LOGIN).bankVersionID(VERSION)
                .bizName("reconciliation").build());
        EBContext.initParameter();
    }

    static String read(String name) throws Exception {
        Path p = bank.resolve(name);
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
    }

    private static void write(String name, String text) throws Exception {
        Files.write(bank.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject row(long id, Object... kv) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JSONObject ref(String entity, long id) {
        JSONObject o = new JSONObject(true);
        o.put("@ref", entity);
        o.put("id", id);
        return o;
    }

    private static JSONArray array(JSONObject... rows) {
        JSONArray a = new JSONArray();
        for (JSONObject r : rows) {
            a.add(r);
        }
        return a;
    }
}
