package kd.ebg.receipt.formplugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import stubs.proxy.FrontProxyStandIn;
import stubs.sftp.SftpStandIn;

/**
 * What the form plug-in tests share: one data folder with the front-machine proxy and SFTP
 * stand-ins started on it once per JVM (proxy folder /monitor with one day folder, SFTP user
 * receipt/receipt123), and a store loaded from JSON (single quotes allowed) for tenant "t".
 */
public final class FormTestSupport {

    private static File data;

    private FormTestSupport() {
    }

    public static synchronized File standIns() throws Exception {
        if (data == null) {
            data = Files.createTempDirectory("formplugin").toFile();
            new File(data, "proxy/monitor/20240501").mkdirs();
            new File(data, "sftp/monitor").mkdirs();
            new File(data, "sftp-auth").mkdirs();
            Files.write(new File(data, "sftp-auth/users.properties").toPath(), "receipt=receipt123\n".getBytes(StandardCharsets.UTF_8));
            new FrontProxyStandIn().start(data);
            new SftpStandIn().start(data);
        }
        return data;
    }

    public static void store(String json) throws Exception {
        File file = File.createTempFile("tenant", ".json", standIns());
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file);
        RequestContext rc = new RequestContext();
        rc.setTenantId("t");
        rc.setAccountId("1001");
        RequestContext.set(rc);
    }
}
