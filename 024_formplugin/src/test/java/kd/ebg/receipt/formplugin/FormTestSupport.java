package kd.ebg.receipt.formplugin;

import java.io.File;
import java.nio.file.Files;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import stubs.Layout;
import stubs.proxy.FrontProxyStandIn;
import stubs.sftp.SftpStandIn;

/**
 * What the form plug-in tests share: the sample data laid out once per JVM with the front-machine proxy and
 * SFTP stand-ins started on it, and the sample tenant loaded into the store with its request context.
 */
public final class FormTestSupport {

    private static File data;

    private FormTestSupport() {
    }

    public static synchronized void sampleTenant() throws Exception {
        if (data == null) {
            data = Files.createTempDirectory("formplugin").resolve("data").toFile();
            Layout.main(new String[]{new File("../stubs/data").getAbsolutePath(), data.getPath()});
            new FrontProxyStandIn().start(data);
            new SftpStandIn().start(data);
        }
        DataStore.get().load(new File(data, "tenant.json"));
        RequestContext rc = new RequestContext();
        rc.setTenantId("ebg_tenant");
        rc.setAccountId("1001");
        RequestContext.set(rc);
    }
}
