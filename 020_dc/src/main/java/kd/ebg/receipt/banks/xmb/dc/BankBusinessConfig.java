/*
 * Ties the business-parameter configuration to XmbDcConstants.VERSION_ID, the constant the
 * download stage also uses. getAllPropertyConfigItems builds a new empty list on every call.
 */
package kd.ebg.receipt.banks.xmb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.receipt.banks.xmb.dc.service.receipt.XmbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 厦门银行直联版业务参数配置；本版本没有按账户配置的业务参数，回单推送格式（receipt_type）是前置机的回单配置。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return XmbDcConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList();
    }
}
