package kd.ebg.receipt.common.framework.properties;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * System-wide switches of the receipt service, stored under the config id "system".
 */
public class SystemPropertyConfig implements PropertyConfig {

    public static final String PROPERTY_CONFIG_ID = "system";

    /**
     * Whether the non-payment channel (receipt query and download) is allowed. Off by default, so the
     * receipt jobs and the receipt query service do nothing until a tenant turns it on: in the
     * stored properties (aqap_object_properties object_id "common_business", object_name "system",
     * attr_key "not_payment_allow", attr_value "true") or in the configuration (system property
     * not_payment_allow=true). "true" and "on" turn it on.
     */
    public static final PropertyConfigItem NOT_PAYMENT_ALLOW = PropertyConfigItem.builder()
            .key("not_payment_allow")
            .mlName(new MultiLangEnumBridge("是否允许非支付通道", "SystemPropertyConfig_0", "ebg-receipt-common"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("开启后才允许进行回单查询与下载，默认关闭。", "SystemPropertyConfig_1", "ebg-receipt-common")))
            .mlSourceNames(PropertyConfig.mlFalseTrueCN)
            .sourceValues(PropertyConfig.falseTrueEN)
            .defaultValues(PropertyConfig.defaultFalse)
            .checkers(Lists.newArrayList(PropertyConfig.trueFalseChecker))
            .mustInput(true)
            .build();

    static {
        NOT_PAYMENT_ALLOW.setOriginalOwner(PROPERTY_CONFIG_ID);
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList(NOT_PAYMENT_ALLOW);
    }

    @Override
    public String getPropertyConfigID() {
        return PROPERTY_CONFIG_ID;
    }

    @Override
    public PropertyName getPropertyName() {
        return new PropertyName(PROPERTY_CONFIG_ID, getConfigName());
    }

    @Override
    public String getConfigName() {
        return ResManager.loadKDString("系统参数", "SystemPropertyConfig_2", "ebg-receipt-common");
    }

    @Override
    public String getConfigDesc() {
        return ResManager.loadKDString("回单服务的系统级开关。", "SystemPropertyConfig_3", "ebg-receipt-common");
    }
}
