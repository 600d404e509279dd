package kd.ebg.receipt.common.framework.bank.meta;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.model.bank.BankConfig;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

/**
 * What a bank plug-in tells the framework about itself. Each bank module lists its implementation in
 * META-INF/services/kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector, and
 * BankBundleManager receives all of them.
 */
public interface BankMetaDataCollector {

    /**
     * The main bank version of the plug-in.
     */
    BankVersionMetaInfo getBankVersionMetaInfo();

    /**
     * Further bank versions served by the same plug-in; none by default.
     */
    default List<BankVersionMetaInfo> getBankVersionExtMetaInfos() {
        return null;
    }

    /**
     * Implementation classes of the business interfaces.
     */
    List<Class<? extends IBankService>> getBizImplClasses();

    List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses();

    List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses();

    /**
     * Parameters a bank login of this version needs.
     */
    List<BankLoginConfig> getBankLoginConfig();

    /**
     * Password and certificate settings; none by default.
     */
    default List<BankConfig> getBankConfig() {
        return null;
    }

    /**
     * Dynamic business properties of the version, may be null.
     */
    BankPropertyConfig getPropertyConfig();

    /**
     * Match-number rules: category (e.g. "receipt_default") to match key to receipt JSON field.
     * Empty by default.
     */
    default Map<String, Map<String, String>> getDetailNoRule() {
        return Maps.newHashMapWithExpectedSize(1);
    }

    /**
     * Whether the version is shown on the integration screen.
     */
    boolean showInJdy();
}
