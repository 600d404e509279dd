package kd.ebg.receipt.common.framework.match;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import com.google.common.collect.Lists;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.TestTenant;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

class MatchRuleTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        EBContext.destroy();
    }

    private String matchNo(String bankVersion, String json) {
        EBContext.setContext(EBContext.builder().customID(TestTenant.TENANT).bankVersionID(bankVersion).build());
        return MatchRule.getInstance().getReceiptMatchNo("6001", "20240501", json);
    }

    @Test
    void buildsMatchNumberFromPluginRuleOrTenantDefinedRule() throws Exception {
        TestTenant.load(dir, "common-tenant.json");
        String json = "{\"Amount\":\"10.00\",\"cdFlag\":\"C\",\"serialNo\":\"S1\",\"bankSerial\":\"B7\"}";
        // plug-in rule with the default order; a field the receipt lacks becomes "e"
        assertEquals("6001-e-20240501-10.00-C-S1", matchNo("TST_DC", json));
        // the tenant's "define" rule and its parameters
        assertEquals("6001-20240501-B7", matchNo("DEF_DC", json));
    }

    @Test
    void repeatedMatchNumbersGetACountedSuffix() {
        List<DownloadListDetail> details = Lists.newArrayList(detail("X"), detail("X"), detail("Y"), detail("X"));
        MatchRule.getInstance().handleMatchNoRepeat(new HashMap<>(), details);
        assertEquals("X,X-0001,Y,X-0002", details.get(0).getDetailNo() + "," + details.get(1).getDetailNo() + ","
                + details.get(2).getDetailNo() + "," + details.get(3).getDetailNo());
    }

    private static DownloadListDetail detail(String no) {
        DownloadListDetail d = new DownloadListDetail();
        d.setDetailNo(no);
        return d;
    }
}
