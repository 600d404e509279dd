/*
 * Registers version GZRCB_DC, taken from GzrcbDcConstants, with the property framework and
 * declares no configurable items, so getAllPropertyConfigItems always returns a new, empty list.
 */
package kd.ebg.receipt.banks.gzrcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.receipt.banks.gzrcb.dc.constants.GzrcbDcConstants;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 广州农商银行直联版业务参数配置；本版本没有按账户配置的业务参数（用户号等取自前置机登录参数，见 GzrcbDcCommConfig）。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return GzrcbDcConstants.VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList();
    }
}
