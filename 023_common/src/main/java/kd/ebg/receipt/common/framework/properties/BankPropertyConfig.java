package kd.ebg.receipt.common.framework.properties;

import kd.bos.dataentity.resource.ResManager;

/**
 * Dynamic business properties of one bank version. The items of a bank's config are stored under
 * its bank version id; BankBundleManager registers the config with GlobalPropertyConfig when the
 * bank plug-in is loaded.
 */
public abstract class BankPropertyConfig implements PropertyConfig {

    /**
     * The bank version whose properties these are.
     */
    public abstract String getBankVersionID();

    @Override
    public String getPropertyConfigID() {
        return getBankVersionID();
    }

    @Override
    public PropertyName getPropertyName() {
        return new PropertyName(getPropertyConfigID(), getConfigName());
    }

    @Override
    public String getConfigName() {
        return String.format(ResManager.loadKDString("%s业务参数", "BankPropertyConfig_0", "ebg-receipt-common"),
                getBankVersionID());
    }

    @Override
    public String getConfigDesc() {
        return String.format(ResManager.loadKDString("银行版本%s的回单业务参数配置。", "BankPropertyConfig_1", "ebg-receipt-common"),
                getBankVersionID());
    }
}
