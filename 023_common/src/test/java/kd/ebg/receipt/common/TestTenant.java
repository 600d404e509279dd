package kd.ebg.receipt.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.ebg.egf.common.context.EBContext;

/**
 * Loads a test tenant (a store JSON from the test resources, "@Dn-@" = n days ago yyyy-MM-dd,
 * "@Dn@" = yyyyMMdd) into the stand-in store and makes it the request's tenant "t1".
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
        String json;
        try (InputStream in = TestTenant.class.getResourceAsStream("/" + resource)) {
            json = new String(readAll(in), StandardCharsets.UTF_8);
        }
        for (int n = 0; n <= 120; n++) {
            LocalDate d = LocalDate.now().minusDays(n);
            json = json.replace("@D" + n + "-@", d.toString()).replace("@D" + n + "@", d.format(DateTimeFormatter.BASIC_ISO_DATE));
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

    public static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
