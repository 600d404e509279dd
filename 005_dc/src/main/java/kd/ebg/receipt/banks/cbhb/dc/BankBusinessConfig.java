/*
 * Declares the CBHB_DC bank's one configurable property, a required per-account flag marking an
 * account as a subsidiary account. It also offers a static reader for that flag, which the receipt
 * list fetcher passes into both of its request packers.
 */
package kd.ebg.receipt.banks.cbhb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        return "CBHB_DC";
    }

    /**
     * Keyed per account and required, with false as the default; the value is stored as a string,
     * which isSubAccNo turns into a boolean.
     */
    public static final PropertyConfigItem IS_SUB_ACC_NO =
            PropertyConfigItem.builder()
                    .key("is_sub_acc_no")
                    .mlName(new MultiLangEnumBridge("是否子公司账户", "BankBusinessConfig_7",
                            "ebg-receipt-banks-cbhb-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否子公司账户，适用于回单下载业务；", "BankBusinessConfig_8",
                            "ebg-receipt-banks-cbhb-dc"), new MultiLangEnumBridge(
                            "当账户为子公司账户时，回单下载EDSQ01接口增加请求参数subCifNo。", "BankBusinessConfig_9", "ebg-receipt-banks-cbhb-dc")))
                    .mlSourceNames(BankBusinessConfig.mlFalseTrueCN)
                    .sourceValues(BankBusinessConfig.falseTrueEN)
                    .defaultValues(BankBusinessConfig.defaultFalse)
                    .isAccNo(true)
                    .mustInput(true)
                    .build();

    /**
     * Only this flag is exposed, so the returned list always holds one item.
     */
    public List<PropertyConfigItem>getAllPropertyConfigItems(){
        return Lists.newArrayList(
                IS_SUB_ACC_NO
        );
    }

    /**
     * An empty stored value counts as false. Any other value goes through Boolean.parseBoolean, so
     * only "true" in any letter case gives true, and a value such as "yes" gives false.
     */
    public static boolean isSubAccNo(String accNo) {
        String isSubAccNoCurrentValueWithObjectID = IS_SUB_ACC_NO.getCurrentValueWithObjectID(accNo);
        if(EBGStringUtils.isEmpty(isSubAccNoCurrentValueWithObjectID)) {
            return false;
        }
        return  Boolean.parseBoolean(isSubAccNoCurrentValueWithObjectID);
    }


}
