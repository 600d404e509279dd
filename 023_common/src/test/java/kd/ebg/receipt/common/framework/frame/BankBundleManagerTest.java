/*
 * The test loads the tenant, then takes BankBundleManager from SpringContextUtil, with
 * TstMetaData, BlankIdMetaData and TstBizCollector as its registered plug-ins. It checks that only
 * the valid version survives, that lookups by version return that version's data, and that the
 * business implementation is reused. The container's map is static, so the manager is built once
 * per JVM.
 */
package kd.ebg.receipt.common.framework.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.common.TestTenant;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * The bundle is built by the container as the program builds it: the meta classes and interface
 * collectors below are registered in this module's test META-INF/services.
 */
class BankBundleManagerTest {

    /**
     * Each test gets a fresh folder, which receives the written tenant.json.
     */
    @TempDir
    Path dir;

    @Test
    void initLoadsValidPluginAndDropsOneWithBlankVersionId() throws Exception {
        // This must come before getBean: it initializes TestTenant, whose static block sets the
        // concurrentCount system property, and it loads the tenant store.
        TestTenant.load(dir, "common-tenant.json");
        BankBundleManager manager = SpringContextUtil.getBean(BankBundleManager.class);

        // Two plug-ins go in, but BlankIdMetaData's " " version id is dropped, leaving TST_DC
        // alone.
        assertEquals(1, manager.getBankVersions().size());
        BankVersion version = manager.getBankVersionInfo("TST_DC");
        assertNotNull(version);
        assertNull(manager.getBankVersionInfo(" "));
        assertEquals(1, manager.getBanks().size());
        // the @Value lock counts are registered before the plug-ins read theirs
        assertEquals(5, version.getBankVersionMetaInfo().getConcurrentCount());

        // TstBizImpl.match accepts every request, so "req" selects it.
        ITstBiz impl = manager.getImpl("TST_DC", ITstBiz.class, "req");
        assertEquals("ok:req", impl.doBiz("req"));
        // A different request returns the same object, so the implementation is reused, not built
        // per call.
        assertSame(impl, manager.getImpl("TST_DC", ITstBiz.class, "again"));
        // getDetailNoRule maps each default key to itself under "receipt_default", so "serialNo"
        // reading back "serialNo" shows the rule came from the plug-in.
        assertEquals("serialNo", manager.getReceiptRule("TST_DC").get("serialNo"));
    }

    public interface ITstBiz extends IBankServiceDesc, IBankService<String, String, String> {
    }

    public static class TstBizImpl implements ITstBiz {
        public String doBiz(String request) {
            return "ok:" + request;
        }

        public boolean match(String request) {
            return true;
        }

        public String getDeveloper() {
            return "test";
        }

        public String getBizCode() {
            return "TST_BIZ";
        }

        public String getBizDesc() {
            return "test business";
        }
    }

    public static class TstBizCollector implements AtomicBizMetaCollector {
        public List<AtomicBizMeta> getAtomicBizMeta() {
            return Lists.newArrayList(new AtomicBizMeta(ITstBiz.class, "ITstBiz", ""));
        }
    }

    /**
     * Describes version TST_DC with short name TST, the key under which TestTenant's property
     * gives 5.
     */
    public static class TstMetaData extends FBEMetaDataTemplate implements BankMetaDataCollector {
        public void metaDataInit() {
            setBankName("Test bank");
            setBankVersionID("TST_DC");
            setBankShortName("TST");
            setBankVersionName("Test bank direct");
            setDescription("Test bank");
            setKeyNames(Lists.newArrayList("Test bank"));
        }

        public void baseConfigInit() {
            setExchangeProtocol("HTTP");
        }

        /**
         * TstBizImpl is the version's only business implementation.
         */
        public List<Class<? extends IBankService>> getBizImplClasses() {
            return Lists.newArrayList(TstBizImpl.class);
        }

        public Map<String, Map<String, String>> getDetailNoRule() {
            Map<String, String> rule = Maps.newHashMap();
            for (String key : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
                rule.put(key, key);
            }
            Map<String, Map<String, String>> result = Maps.newHashMap();
            result.put("receipt_default", rule);
            return result;
        }
    }

    /**
     * Same as TstMetaData except for a blank version id and the short name BLK; the manager must
     * drop it.
     */
    public static class BlankIdMetaData extends TstMetaData {
        public void metaDataInit() {
            super.metaDataInit();
            setBankVersionID(" ");
            setBankShortName("BLK");
        }
    }
}
