package kd.ebg.receipt.banks.ccb.ccip;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * 建设银行现金直联版业务参数配置。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "CCB_CCIP";
    }

    /**
     * Whether the pull mode uses the new receipt interfaces (CCIP11/CCIP12, file names built from log
     * number, trade detail ID and debit/credit code) instead of the old ones (CCIP01/CCIP02, file
     * names built from the receipt number); false by default.
     */
    public static final PropertyConfigItem USE_NEW_API =
            PropertyConfigItem.builder()
                    .key("ccb_ccip_use_new_api")
                    .mlName(new MultiLangEnumBridge("是否使用新版回单接口", "BankBusinessConfig_0",
                            "ebg-receipt-banks-ccb-ccip"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("拉模式下是否使用新版回单索引及回单文件接口；", "BankBusinessConfig_1",
                            "ebg-receipt-banks-ccb-ccip"), new MultiLangEnumBridge(
                            "默认否。切换后已获取的旧格式回单列表会被清除并重新获取。", "BankBusinessConfig_2", "ebg-receipt-banks-ccb-ccip")))
                    .mlSourceNames(BankBusinessConfig.mlFalseTrueCN)
                    .sourceValues(BankBusinessConfig.falseTrueEN)
                    .defaultValues(BankBusinessConfig.defaultFalse)
                    .mustInput(true)
                    .build();

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return Lists.newArrayList(
                USE_NEW_API
        );
    }

    /**
     * "true" or "on" (any case) selects the new interfaces; an unset value gives false.
     */
    public static boolean isUserNewApi() {
        return USE_NEW_API.getCurrentValueAsBoolean();
    }
}
