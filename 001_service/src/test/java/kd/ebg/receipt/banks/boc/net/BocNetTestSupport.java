package kd.ebg.receipt.banks.boc.net;

import static kd.ebg.receipt.business.receipt.BankRunFixture.D1S;
import static kd.ebg.receipt.business.receipt.BankRunFixture.record;
import static kd.ebg.receipt.business.receipt.BankRunFixture.ref;
import static kd.ebg.receipt.business.receipt.BankRunFixture.write;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import kd.ebg.receipt.business.receipt.BankRunFixture;
import stubs.bank.Bank001StandIn;

/**
 * Test support: the BOC-NET stand-in (port 18010) started once per test JVM on its own data folder
 * (login T1/C1/OP1/pw1, agreement AGR1, account ACC), statements of yesterday's month written on demand,
 * and a store holding version BOC_NET, login BOC_NET-1 (monthly statements) and ACC.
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

    static void start() throws Exception {
        System.setProperty("not_payment_allow", "true");
        Path data = BankRunFixture.bankData("bocnet", d -> {
            write(d.resolve("banks/001/bank.properties"), "termid=T1\ncustid=C1\ncusopr=OP1\noprpwd=pw1\ncif=CIF1\nconagrno=AGR1\n");
            write(d.resolve("banks/001/accounts.txt"), ACC + "\n");
        }, new Bank001StandIn());
        root = data.getParent();
        bank = data.resolve("banks/001");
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
        JSONObject entities = new JSONObject(true);
        entities.put("aqap_object_properties", array(
                record(1, "object_name", "receipt", "object_id", "common_business", "custom_id", TENANT,
                        "attr_key", "isUseOpenApi", "attr_value", "true")));
        entities.put("aqap_bd_bankversion", array(record(1001, "number", VERSION, "name", "BOC NET", "enable", "1",
                "custom_id", TENANT)));
        entities.put("aqap_bd_banklogin", array(record(1002, "number", LOGIN, "bank_version_id", VERSION,
                "group", ref("aqap_bd_bankversion", 1001), "custom_id", TENANT, "enable", "1", "is_deleted", "0")));
        String[][] configs = {{"ebg", "ip", "127.0.0.1"}, {"ebg", "exchangePort", "18010"},
                {"ebg", "exchangeProtocol", "HTTP"}, {"ebg", "timeout", "1"}, {"ebg", "charset", "UTF-8"},
                {"ebg", "termid", "T1"}, {"ebg", "custid", "C1"}, {"ebg", "cusopr", "OP1"}, {"ebg", "oprpwd", "pw1"},
                {"receipt", "isSupportReconciliation", "true"}, {"receipt", "isMonthReconciliation", "true"},
                {"receipt", "conagrNo", conagrNo}};
        JSONArray rows = new JSONArray();
        for (int i = 0; i < configs.length; i++) {
            rows.add(record(1010 + i, "number", LOGIN, "bank_version_id", VERSION, "custom_id", TENANT,
                    "source", configs[i][0], "config_type", "text", "bank_config_id", configs[i][1],
                    "bank_config_value", configs[i][2]));
        }
        entities.put("aqap_bank_login_config", rows);
        entities.put("aqap_bd_bankacnt", array(record(1030, "number", ACC, "name", "BOC account", "custom_id", TENANT,
                "bank_version_id", VERSION, "bank_login_id", LOGIN, "currency", "CNY",
                "group", ref("aqap_bd_bankversion", 1001), "bank_login", ref("aqap_bd_banklogin", 1002),
                "has_receipt", true, "has_reconciliation", true, "enable", "1")));
        if (withTask) {
            entities.put("reconciliation_download_task", array(record(1500, "trans_date", MONTH.toString(),
                    "status", "1", "redo", 0, "upload_flag", "1", "custom_id", TENANT,
                    "bank_login", ref("aqap_bd_banklogin", 1002), "bank_version", ref("aqap_bd_bankversion", 1001))));
        }
        BankRunFixture.store(root, new JSONObject(true).fluentPut("entities", entities).toJSONString());
    }

    /** The request context a BOC-NET task of the login works in. */
    static void bankContext() {
        BankRunFixture.bankContext(VERSION);
    }

    static String read(String name) throws Exception {
        Path p = bank.resolve(name);
        return Files.exists(p) ? BankRunFixture.read(p) : "";
    }

    private static JSONArray array(JSONObject row) {
        return new JSONArray().fluentAdd(row);
    }
}
