package kd.ebg.receipt.banks.czccb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.receipt.banks.czccb.dc.constant.CzccbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * Business settings of version CZCCB_DC. The version keeps no per-account settings; its
 * interface choice (czccb_dc_receipt_code) is a bank login setting.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return CzccbDcConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList();
    }
}
