package kd.ebg.receipt.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import com.google.common.io.Resources;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.ebg.egf.common.context.EBContext;

/**
 * Loads a test tenant (a store JSON from the test resources, "@Dn-@" = n days ago yyyy-MM-dd, n up to 2)
 * into the stand-in store and makes it the request's tenant "t1".
 */
public final class TestTenant {

    public static final String TENANT = "t1";

    static {
        // read by BankBundleManager's @Value when the container first builds it
        System.setProperty("ebservice.bank.concurrentCount", "{\"TST\":5}");
    }

    private TestTenant() {
    }

    public static void load(Path dir, String resource) throws IOException {
        String json = Resources.toString(Resources.getResource(resource), StandardCharsets.UTF_8);
        for (int n = 0; n <= 2; n++) {
            json = json.replace("@D" + n + "-@", LocalDate.now().minusDays(n).format(DateTimeFormatter.ISO_LOCAL_DATE));
        }
        Path file = dir.resolve("tenant.json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file.toFile());
        RequestContext rc = new RequestContext();
        rc.setTenantId(TENANT);
        rc.setAccountId("1001");
        RequestContext.set(rc);
        EBContext.destroy();
    }
}
