package kd.ebg.receipt.business.receipt.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.ebg.egf.common.context.EBContext;

/** Receipt queries are refused while the non-payment channel is off. */
class AccessUtilsTest {

    @Test
    void refusesWhileTheSwitchIsOff(@TempDir Path dir) throws Exception {
        File file = dir.resolve("tenant.json").toFile();
        Files.write(file.toPath(), ("{\"entities\":{\"aqap_object_properties\":[{\"id\":1,\"object_name\":\"system\","
                + "\"object_id\":\"common_business\",\"custom_id\":\"t\",\"attr_key\":\"not_payment_allow\",\"attr_value\":\"false\"}]}}")
                .getBytes(StandardCharsets.UTF_8));
        DataStore.get().load(file);
        RequestContext rc = new RequestContext();
        rc.setTenantId("t");
        RequestContext.set(rc);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> AccessUtils.checkQueryAllowed(EBContext.builder().customID("t").build()));
        assertTrue(e.getMessage().contains("非支付通道为关闭状态"), e.getMessage());
    }
}
