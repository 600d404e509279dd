/*
 * Lists the categories of bank property configuration items. Each category pairs a stored key with
 * a multilingual label that is resolved on every getDesc call.
 */
package kd.ebg.receipt.common.framework.properties;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 配置项类别
 */
public enum BankPropertyConfigType {
    SALARY_PAY_PARAM("salary_pay_param", new MultiLangEnumBridge("代发工资参数", "BankPropertyConfigType_0", "ebg-receipt-common")),
    COMMON_PAY_PARAM("common_pay_param", new MultiLangEnumBridge("普通付款参数", "BankPropertyConfigType_1", "ebg-receipt-common")),
    ALLOCATION_PAY_PARAM("allocation_pay_param", new MultiLangEnumBridge("上划下拨参数", "BankPropertyConfigType_2", "ebg-receipt-common")),
    LINK_PAY_PARAM("link_pay_param", new MultiLangEnumBridge("联动支付参数", "BankPropertyConfigType_3", "ebg-receipt-common")),
    COMMON_PARAM("common_param", new MultiLangEnumBridge("公共参数", "BankPropertyConfigType_4","ebg-receipt-common")),
    UPLOAD_PARAM("upload_param", new MultiLangEnumBridge("附件参数", "BankPropertyConfigType_5","ebg-receipt-common")),
    ;

    private String name;
    private MultiLangEnumBridge desc;

    /**
     * name is the stored key matched by getDescByName, and desc supplies the localized label.
     */
    BankPropertyConfigType(String name, MultiLangEnumBridge desc) {

        this.name = name;
        this.desc = desc;
    }

    @SdkDeprecated
    public String getName() {
        return this.name;
    }

    public String getDesc() {
        // Resolves the label in the current language each time, so the result follows the caller's
        // locale.
        return this.desc.loadKDString();
    }

    /**
     * Linear scan over all constants. An unknown or null name returns "" and does not throw.
     */
    public static String getDescByName(String name) {
        for (BankPropertyConfigType type : BankPropertyConfigType.values()) {
            if (type.getName().equals(name)) {
                return type.getDesc();
            }
        }
        return "";
    }
}
