package kd.ebg.receipt.formplugin.service.info;

import java.util.List;
import java.util.Objects;

import kd.ebg.egf.common.annotation.Service;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;

/**
 * Display texts of bank login settings, read from the parameters the bank version's plug-in
 * declares.
 */
@Service
public class InfoService {

    /**
     * For a setting with options (e.g. receipt_achieve_way "sftp"), the option's shown name;
     * any other value, or a key the version does not declare, comes back as given.
     */
    public String getBankLoginConfigSourceName(String bankVersionID, String key, String value) {
        if (value == null) {
            return null;
        }
        List<BankLoginConfig> configs = BankBundleManager.getInstance().getBankLoginConfig(bankVersionID);
        if (configs == null) {
            return value;
        }
        for (BankLoginConfig config : configs) {
            if (config.getKey() == null || !Objects.equals(key, config.getKey().getBankConfigId())) {
                continue;
            }
            List<String> sourceValues = config.getSourceValues();
            List<MultiLangEnumBridge> sourceNames = config.getSourceNames();
            if (sourceValues == null || sourceNames == null) {
                return value;
            }
            int index = sourceValues.indexOf(value);
            if (index >= 0 && index < sourceNames.size() && sourceNames.get(index) != null) {
                return sourceNames.get(index).loadKDString();
            }
            return value;
        }
        return value;
    }
}
