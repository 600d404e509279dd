package kd.ebg.receipt.banks.boc.net;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.write;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import kd.ebg.receipt.business.receipt.BankRunFixture;
import stubs.attach.AttachStandIn;
import stubs.bank.Bank001StandIn;

/**
 * Test support: the BOC-NET stand-in (port 18010) and the attachment API started once per test JVM on the laid-out
 * sample data, the bank's agreement renamed AGR1; statements of yesterday's month written on demand, and the
 * sample tenant's BOC_NET rows (login BOC_NET-1, monthly statements, accounts ACC and B) in the store.
 */
final class BocNetTestSupport {

    static final String TENANT = BankRunFixture.TENANT;
    static final String VERSION = "BOC_NET";
    static final String LOGIN = "BOC_NET-1";
    static final String ACC = "10410001000001";
    static final String TOKEN_KEY = "eb_" + TENANT + "_" + LOGIN + "_token";
    static final LocalDate MONTH = BankRunFixture.D1.withDayOfMonth(1);

    static Path root;
    static Path bank;

    private BocNetTestSupport() {
    }

    static synchronized void start() throws Exception {
        if (root == null) {
            root = Files.createTempDirectory("bocnet");
            bank = BankRunFixture.sampleData(root, new Bank001StandIn(), new AttachStandIn()).toPath().resolve("banks/001");
            write(bank.resolve("bank.properties"), BankRunFixture.read(bank.resolve("bank.properties")).replace("AGR2024001", "AGR1"));
        }
    }

    /** n statements in yesterday's month, each with its file. */
    static void statements(int n) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            String file = "ST" + i + ".pdf";
            lines.append("ST").append(D1S).append(i).append('|').append(D1S).append("|0|").append(file).append('\n');
            write(bank.resolve("files").resolve(file), "%PDF-1.4 statement " + i);
        }
        write(bank.resolve("statements.txt"), lines.toString());
        Files.deleteIfExists(bank.resolve("feedback.txt"));
    }

    /** Loads the store: the login asks for agreement conagrNo; withTask adds a new task (id 1500) of the month. */
    static void tenant(String conagrNo, boolean withTask) throws Exception {
        JSONObject store = BankRunFixture.sample(root, 1, null);
        for (Object row : store.getJSONObject("entities").getJSONArray("aqap_bank_login_config")) {
            if ("conagrNo".equals(((JSONObject) row).getString("bank_config_id"))) {
                ((JSONObject) row).put("bank_config_value", conagrNo);
            }
        }
        if (withTask) {
            BankRunFixture.add(store, "reconciliation_download_task|{\"id\":1500,\"trans_date\":\"" + MONTH + "\",\"status\":\"1\",\"redo\":0,"
                    + "\"upload_flag\":\"1\",\"custom_id\":\"" + TENANT + "\",\"bank_login\":{\"@ref\":\"aqap_bd_banklogin\",\"id\":1002},"
                    + "\"bank_version\":{\"@ref\":\"aqap_bd_bankversion\",\"id\":1001}}");
        }
        BankRunFixture.store(root, store);
    }

    /** The request context a BOC-NET task of the login works in. */
    static void bankContext() {
        BankRunFixture.bankContext(VERSION);
    }

    static String read(String name) throws Exception {
        Path p = bank.resolve(name);
        return Files.exists(p) ? BankRunFixture.read(p) : "";
    }
}
