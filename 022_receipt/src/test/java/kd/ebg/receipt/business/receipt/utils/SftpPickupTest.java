package kd.ebg.receipt.business.receipt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.ChannelSftp;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import kd.ebg.receipt.common.framework.receipt.exception.ConnectionException;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import stubs.sftp.SftpStandIn;

/**
 * The SFTP connection of a bank login as SFTPUtils opens it for the banks' receipt pickup, against the SFTP
 * stand-in on the laid-out sample data: by the stand-in's key file (ftp_cert_path), and the code's messages for
 * a wrong password and a closed port.
 */
class SftpPickupTest {

    @TempDir
    static Path dir;
    /**
     * Built once in standIn; context() writes it out again before every test step.
     */
    static JSONObject store;

    /** Logins PICK_DC-1 (key file), PICK_DC-2 (wrong password), PICK_DC-3 (closed port) of user receipt. */
    @BeforeAll
    static void standIn() throws Exception {
        Path data = BankRunFixture.sampleData(dir, new SftpStandIn()).toPath();
        String key;
        // The ServerSocket holds a port only inside this block. Its number goes into login 3's
        // config, and the port is closed once the block ends.
        try (Stream<Path> files = Files.walk(data); ServerSocket closed = new ServerSocket(0)) {
            // The first path ending in id_rsa; get() throws if the sample data holds none.
            key = files.filter(p -> p.endsWith("id_rsa")).findFirst().get().toString();
            // The one row that differs per login: the key file path for login 1, a wrong password
            // for login 2, and a password for login 3, which fails on its port instead.
            String[][] own = {{"ftp_cert_path", key}, {"ftp_password", "not-the-password"}, {"ftp_password", "receipt123"}};
            store = JSON.parseObject("{\"entities\":{}}");
            for (int n = 1; n <= 3; n++) {
                // Logins 1 and 2 use port 17022; login 3 uses the reserved port.
                String[][] rows = {{"receipt_achieve_way", "sftp"}, {"bank_ftp_ip", "127.0.0.1"}, {"bank_ftp_port", n == 3 ? String.valueOf(closed.getLocalPort()) : "17022"},
                        {"ftp_user_name", "receipt"}, own[n - 1]};
                for (int i = 0; i < rows.length; i++) {
                    // Row ids are n*10+i, so login n's five rows take ids n0 to n4 (10–14, 20–24,
                    // 30–34) and never clash.
                    BankRunFixture.add(store, "aqap_bank_login_config|" + new JSONObject().fluentPut("id", n * 10 + i)
                            .fluentPut("number", "PICK_DC-" + n).fluentPut("bank_version_id", "PICK_DC").fluentPut("custom_id", BankRunFixture.TENANT)
                            .fluentPut("source", "receipt").fluentPut("config_type", "text").fluentPut("bank_config_id", rows[i][0])
                            .fluentPut("bank_config_value", rows[i][1]));
                }
            }
        }
    }

    private static void context(String bankLoginId) throws Exception {
        BankRunFixture.store(dir, store);
        // The context names the tenant, version and login; initParameter comes after it.
        EBContext.setContext(EBContext.builder().customID(BankRunFixture.TENANT).bankVersionID("PICK_DC").bankLoginID(bankLoginId).build());
        EBContext.initParameter();
    }

    @Test
    void keyFileLoginOpensTheConnection() throws Exception {
        context("PICK_DC-1");
        // The channel is closed in finally, so a failed assertion does not leave the connection
        // open.
        ChannelSftp sftp = SFTPUtils.getInstance().getSftp("PICK_DC-1");
        try {
            assertTrue(SFTPUtils.getInstance().isDirExist("/monitor", sftp));
        } finally {
            SFTPUtils.getInstance().close(sftp);
        }
    }

    @Test
    void givenLoginIsUsedOverTheContextsLogin() throws Exception {
        context("PICK_DC-2");
        // The context is PICK_DC-2, which has the wrong password, but the call names PICK_DC-1.
        // Success shows that the named login's key-file config is the one used.
        SFTPUtils.getInstance().close(SFTPUtils.getInstance().getSftp("PICK_DC-1"));
    }

    @Test
    void wrongPasswordAndClosedPortGiveTheCodesMessages() throws Exception {
        context("PICK_DC-2");
        // A wrong password on a reachable port must throw ConnectionException with exactly this
        // message.
        assertEquals("建立SFTP连接发生异常：登录验证失败，请检查配置的SFTP的账号和密码是否正确。",
                assertThrows(ConnectionException.class, () -> SFTPUtils.getInstance().getSftp("PICK_DC-2")).getMessage());
        // A closed port must throw ConnectionException with a different message from the
        // wrong-password case.
        context("PICK_DC-3");
        assertEquals("建立SFTP连接发生异常：登录验证失败，请检查配置SFTP的IP和端口是否正确。",
                assertThrows(ConnectionException.class, () -> SFTPUtils.getInstance().getSftp("PICK_DC-3")).getMessage());
    }
}
