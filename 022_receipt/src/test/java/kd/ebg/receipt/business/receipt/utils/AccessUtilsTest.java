package kd.ebg.receipt.business.receipt.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.BankRunFixture;

/** Receipt queries are refused while the non-payment channel is off. */
class AccessUtilsTest {

    @Test
    void refusesWhileTheSwitchIsOff(@TempDir Path dir) throws Exception {
        BankRunFixture.load(dir, "{\"entities\":{\"aqap_object_properties\":[{\"id\":1,\"object_name\":\"system\","
                + "\"object_id\":\"common_business\",\"custom_id\":\"t\",\"attr_key\":\"not_payment_allow\",\"attr_value\":\"false\"}]}}", "t");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> AccessUtils.checkQueryAllowed(EBContext.builder().customID("t").build()));
        assertTrue(e.getMessage().contains("非支付通道为关闭状态"), e.getMessage());
    }
}
