package kd.ebg.receipt.business.receipt.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.orm.store.DataStore;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import stubs.proxy.FrontProxyStandIn;
import stubs.sftp.SftpStandIn;

/**
 * Test support: starts the front-machine proxy (17001/17002) and SFTP (17022) stand-ins once per test
 * JVM on a folder holding two receipt files of ACC on DATE under /pick/DATE, with a store of one bank
 * version and its logins: PICK_DC-1 sftp, PICK_DC-2 front proxy (relay switch on), PICK_DC-3 sftp with a
 * wrong password, PICK_DC-4 sftp on a closed port, PICK_DC-5 sftp by key file; receipt_connect_monitor
 * rows 1 (proxy, closed port), 2 (sftp, wrong password), 3 (sftp, right password).
 */
final class PickupStandIns {

    static final String TENANT = "ebg_tenant";
    static final String VERSION = "PICK_DC";
    static final String ACC = "6222000099990001";
    static final String DATE = "20240501";
    static final String DIR = "/pick/" + DATE;

    static Path data;
    static int closedPort;
    private static File store;

    private PickupStandIns() {
    }

    static synchronized void start() throws Exception {
        if (data != null) {
            return;
        }
        Path root = Files.createTempDirectory("pickup");
        Path d = root.resolve("data");
        for (String served : new String[] {"sftp", "proxy"}) {
            Path dir = d.resolve(served + DIR);
            Files.createDirectories(dir);
            for (int n = 1; n <= 2; n++) {
                Files.write(dir.resolve(ACC + "_" + n + ".pdf"), receipt(n));
            }
        }
        BankRunFixture.write(d.resolve("sftp-auth/users.properties"), "receipt=receipt123\n");
        new SftpStandIn().start(d.toFile());
        new FrontProxyStandIn().start(d.toFile());
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String key = d.resolve("sftp-auth/id_rsa").toString();
        JSONArray configs = new JSONArray();
        String[][] rows = {
            {"PICK_DC-1", "receipt_achieve_way", "sftp"}, {"PICK_DC-1", "bank_ftp_ip", "127.0.0.1"},
            {"PICK_DC-1", "bank_ftp_port", "17022"}, {"PICK_DC-1", "ftp_user_name", "receipt"},
            {"PICK_DC-1", "ftp_password", "receipt123"}, {"PICK_DC-1", "ftp_path", "/pick"},
            {"PICK_DC-2", "receipt_achieve_way", "bank_login"}, {"PICK_DC-2", "front_proxy_ip", "127.0.0.1"},
            {"PICK_DC-2", "front_proxy_port", "17001"}, {"PICK_DC-2", "front_proxy_path", "/pick"},
            {"PICK_DC-2", "ip", "127.0.0.1"}, {"PICK_DC-2", "exchangeProtocol", "HTTP"},
            {"PICK_DC-2", "exchangePort", String.valueOf(closedPort)}, {"PICK_DC-2", "timeout", "1"},
            {"PICK_DC-2", "charset", "UTF-8"}, {"PICK_DC-2", "receipt_proxy_download_switch", "true"},
            {"PICK_DC-2", "receipt_proxy_file_port", "17002"},
            {"PICK_DC-3", "receipt_achieve_way", "sftp"}, {"PICK_DC-3", "bank_ftp_ip", "127.0.0.1"},
            {"PICK_DC-3", "bank_ftp_port", "17022"}, {"PICK_DC-3", "ftp_user_name", "receipt"},
            {"PICK_DC-3", "ftp_password", "not-the-password"},
            {"PICK_DC-4", "receipt_achieve_way", "sftp"}, {"PICK_DC-4", "bank_ftp_ip", "127.0.0.1"},
            {"PICK_DC-4", "bank_ftp_port", String.valueOf(closedPort)}, {"PICK_DC-4", "ftp_user_name", "receipt"},
            {"PICK_DC-4", "ftp_password", "receipt123"},
            {"PICK_DC-5", "receipt_achieve_way", "sftp"}, {"PICK_DC-5", "bank_ftp_ip", "127.0.0.1"},
            {"PICK_DC-5", "bank_ftp_port", "17022"}, {"PICK_DC-5", "ftp_user_name", "receipt"},
            {"PICK_DC-5", "ftp_cert_path", key}};
        for (int i = 0; i < rows.length; i++) {
            configs.add(new JSONObject(true).fluentPut("id", 100 + i).fluentPut("number", rows[i][0])
                    .fluentPut("bank_version_id", VERSION).fluentPut("custom_id", TENANT).fluentPut("source", "receipt")
                    .fluentPut("config_type", "text").fluentPut("bank_config_id", rows[i][1])
                    .fluentPut("bank_config_value", rows[i][2]));
        }
        JSONArray logins = new JSONArray();
        for (int n = 1; n <= 5; n++) {
            logins.add(new JSONObject(true).fluentPut("id", 10 + n).fluentPut("number", VERSION + "-" + n)
                    .fluentPut("bank_version_id", VERSION).fluentPut("custom_id", TENANT).fluentPut("enable", "1")
                    .fluentPut("is_deleted", "0"));
        }
        JSONArray monitors = new JSONArray();
        monitors.add(monitor(1, "1", String.valueOf(closedPort), "", ""));
        monitors.add(monitor(2, "2", "17022", "receipt", "not-the-password"));
        monitors.add(monitor(3, "2", "17022", "receipt", "receipt123"));
        JSONObject entities = new JSONObject(true)
                .fluentPut("aqap_bd_bankversion", new JSONArray().fluentAdd(new JSONObject(true).fluentPut("id", 1)
                        .fluentPut("number", VERSION).fluentPut("enable", "1").fluentPut("custom_id", TENANT)))
                .fluentPut("aqap_bd_banklogin", logins).fluentPut("aqap_bank_login_config", configs)
                .fluentPut("receipt_connect_monitor", monitors);
        store = root.resolve("tenant.json").toFile();
        Files.write(store.toPath(), new JSONObject(true).fluentPut("entities", entities).toJSONString()
                .getBytes(StandardCharsets.UTF_8));
        data = d;
    }

    /** Receipt bytes that change when any byte is read or written as text. */
    static byte[] receipt(int n) {
        byte[] bytes = new byte[1024 + n];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + n);
        }
        return bytes;
    }

    private static JSONObject monitor(long id, String way, String port, String user, String password) {
        return new JSONObject(true).fluentPut("id", id).fluentPut("status", "A").fluentPut("enable", "1")
                .fluentPut("receipt_way", way).fluentPut("ip", "127.0.0.1").fluentPut("port", port)
                .fluentPut("user", user).fluentPut("password", password).fluentPut("monitor_status", "")
                .fluentPut("error_msg", "").fluentPut("private_cert_path", "");
    }

    /**
     * The store as written at start (other tests of the module load their own), user.dir beside it, the
     * request context of the tenant and the EBContext of a bank login with its parameters.
     */
    static void context(String bankLoginId) throws Exception {
        start();
        System.setProperty("ebg.store", store.getPath());
        System.setProperty("user.dir", store.getParent());
        DataStore.get().load(store);
        BankRunFixture.context(TENANT);
        EBContext.setContext(EBContext.builder().customID(TENANT).bankVersionID(VERSION).bankLoginID(bankLoginId).build());
        EBContext.initParameter();
    }

    static byte[] read(String folder, String name) throws Exception {
        return Files.readAllBytes(Paths.get(folder, name));
    }
}
