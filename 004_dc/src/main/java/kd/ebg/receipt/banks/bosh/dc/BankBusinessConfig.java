package kd.ebg.receipt.banks.bosh.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 上海银行直联版业务参数配置。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "BOSH_DC";
    }

    /**
     * Whether the text handed to the signing tool is wrapped in CDATA inside origin_data; false by
     * default, when the raw markup is written into origin_data.
     */
    public static final PropertyConfigItem SIGN_HAS_CDATA =
            PropertyConfigItem.builder()
                    .key("bosh_sign_has_cdata")
                    .mlName(new MultiLangEnumBridge("签名原文是否使用CDATA", "BankBusinessConfig_0",
                            "ebg-receipt-banks-bosh-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("签名请求报文中origin_data节点的原文是否以CDATA方式传送；", "BankBusinessConfig_1",
                            "ebg-receipt-banks-bosh-dc"), new MultiLangEnumBridge(
                            "默认否，原文报文直接放入origin_data节点。", "BankBusinessConfig_2", "ebg-receipt-banks-bosh-dc")))
                    .mlSourceNames(BankBusinessConfig.mlFalseTrueCN)
                    .sourceValues(BankBusinessConfig.falseTrueEN)
                    .defaultValues(BankBusinessConfig.defaultFalse)
                    .mustInput(true)
                    .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList(
                SIGN_HAS_CDATA
        );
    }

    /**
     * "true" or "on" (any case) selects CDATA; an unset value gives false.
     */
    public static boolean isSignHasCDATA() {
        return SIGN_HAS_CDATA.getCurrentValueAsBoolean();
    }
}
